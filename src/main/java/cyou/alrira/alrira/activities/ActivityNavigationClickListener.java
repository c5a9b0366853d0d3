/*
 * Handles clicks for PluginEditorActivity and UpdateActivity, choosing the behavior by the action
 * code fixed at construction: 0 and 1 act on the plugin editor, and any other value acts on the
 * update screen. The host is cast to the class the chosen branch needs, so a mismatched pair
 * throws ClassCastException on click.
 */
package cyou.alrira.alrira.activities;

import android.content.Intent;
import android.view.View;

import kotlinx.coroutines.H_2;
import kotlinx.coroutines.z_2;

public final class ActivityNavigationClickListener implements View.OnClickListener {
  public final int action;
  public final e.m_2 host;

  public ActivityNavigationClickListener(e.m_2 activity, int i) {
    this.action = i;
    this.host = activity;
  }

  @Override
  public final void onClick(View view) {
    int i = this.action;
    e.m_2 host = this.host;
    switch (i) {
      case 0:
        PluginEditorActivity pluginEditorActivity = (PluginEditorActivity) host;
        int i2 = PluginEditorActivity.zeroValue;
        l2.e_2 dispatcher = H_2.a;
        // Starts work built from an UiErrorHandler and a PluginEditorActivity$onCreate$4$2 block
        // bound to the editor, then hands the result an ActionCallback with code 2.
        z_2.r(z_2.a(l2.d_2.i), new UiErrorHandler(pluginEditorActivity), null,
            new PluginEditorActivity$onCreate$4$2(pluginEditorActivity, null), 2)
            .W(new ActionCallback(pluginEditorActivity, 2));
        return;
      case 1:
        PluginEditorActivity pluginEditorActivity2 = (PluginEditorActivity) host;
        int i3 = PluginEditorActivity.zeroValue;
        Intent intent = new Intent(pluginEditorActivity2, MainActivity.class);
        intent.addFlags(335609856);
        // The editor is finished before MainActivity starts with the flags above; the update
        // branch below finishes nothing.
        pluginEditorActivity2.finish();
        pluginEditorActivity2.startActivity(intent);
        return;
      default:
        UpdateActivity updateActivity = (UpdateActivity) host;
        int i4 = UpdateActivity.INITIAL_STATE;
        updateActivity.startActivity(new Intent(updateActivity, MainActivity.class));
        return;
    }
  }
}

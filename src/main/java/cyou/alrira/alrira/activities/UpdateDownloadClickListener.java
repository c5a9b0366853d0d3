/*
 * Opens the URL of an UpdateService.Update in whatever app handles a VIEW intent, then closes the
 * UpdateActivity hosting the click.
 */
package cyou.alrira.alrira.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cyou.alrira.alrira.services.UpdateService;

public final class UpdateDownloadClickListener implements View.OnClickListener {
  public final UpdateActivity activity;
  public final UpdateService.Update update;

  public UpdateDownloadClickListener(UpdateService.Update update, UpdateActivity updateActivity) {
    this.update = update;
    this.activity = updateActivity;
  }

  @Override
  public final void onClick(View view) {
    UpdateService.Update update = this.update;
    UpdateActivity updateActivity = this.activity;
    int i = UpdateActivity.INITIAL_STATE;
    try {
      Intent intent = new Intent();
      intent.setAction("android.intent.action.VIEW");
      intent.setData(Uri.parse(update.getUrl()));
      updateActivity.startActivity(intent);
      // finish comes after startActivity, so the update screen closes only if starting succeeded;
      // any Exception from parsing or starting is swallowed without logging.
      updateActivity.finish();
    } catch (Exception unused) {
    }
  }
}

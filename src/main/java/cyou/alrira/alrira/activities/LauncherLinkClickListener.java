/*
 * Opens an outside destination when clicked, picked by the action code given at construction: 0
 * and 1 view fixed web pages, 2 composes an email to a fixed support recipient, and any other
 * value views a licenses page. Each branch catches every Exception thrown while building or
 * starting its intent and logs the stack trace through LogUtils.logMessage with a "Launcher : "
 * prefix, so a device with no matching app does not crash the click.
 */
package cyou.alrira.alrira.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import cyou.alrira.alrira.utilities.LogUtils;

public final class LauncherLinkClickListener implements View.OnClickListener {
  public final int action;
  public final Activity activity;

  public LauncherLinkClickListener(Activity mainActivity, int action) {
    this.action = action;
    this.activity = mainActivity;
  }

  @Override
  public final void onClick(View view) {
    int i = this.action;
    Activity mainActivity = this.activity;
    switch (i) {
      case 0:
        try {
          mainActivity.startActivity(
              new Intent("android.intent.action.VIEW", Uri.parse("https://launcher.example")));
          return;
        } catch (Exception e) {
          LogUtils.logMessage("Launcher : " + Log.getStackTraceString(e));
          return;
        }
      case 1:
        try {
          mainActivity.startActivity(
              new Intent("android.intent.action.VIEW", Uri.parse("https://discord.gg/EXAMPLE")));
          return;
        } catch (Exception e2) {
          LogUtils.logMessage("Launcher : " + Log.getStackTraceString(e2));
          return;
        }
      case 2:
        try {
          Intent intent = new Intent("android.intent.action.SENDTO");
          // The bare mailto: data limits matching apps to email handlers, while the recipient goes
          // in the EXTRA_EMAIL array.
          intent.setData(Uri.parse("mailto:"));
          intent.putExtra("android.intent.extra.EMAIL", new String[] {"support@launcher.example"});
          // When no installed app resolves the intent, the click silently does nothing and logs
          // nothing.
          if (intent.resolveActivity(mainActivity.getPackageManager()) != null) {
            mainActivity.startActivity(intent);
            return;
          }
          return;
        } catch (Exception e3) {
          LogUtils.logMessage("Launcher : " + Log.getStackTraceString(e3));
          return;
        }
      default:
        try {
          Intent intent2 = new Intent("android.intent.action.VIEW");
          intent2.setData(Uri.parse("https://launcher.example/licenses.html"));
          mainActivity.startActivity(intent2);
          return;
        } catch (Exception e4) {
          LogUtils.logMessage("Launcher : " + Log.getStackTraceString(e4));
          return;
        }
    }
  }
}

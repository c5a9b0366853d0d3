package cyou.alrira.alrira.activities;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import cyou.alrira.alrira.utilities.GameUtils;

/**
 * One listener serves several links. The action value picks the target: 0 opens the site, 1 the
 * Discord invite, 2 the support email, and any other value the licenses page.
 */
public final class LauncherLinkClickListener implements View.OnClickListener {
  public final int action;
  public final MainActivity activity;

  public LauncherLinkClickListener(MainActivity mainActivity, int i) {
    this.action = i;
    this.activity = mainActivity;
  }

  @Override
  public final void onClick(View view) {
    int i = this.action;
    MainActivity mainActivity = this.activity;
    switch (i) {
      case 0:
        int i2 = MainActivity.initialFlag;
        // Every branch catches and logs its exception, for example when no app can handle the
        // intent, so a click never crashes the activity.
        try {
          mainActivity.startActivity(
              new Intent("android.intent.action.VIEW", Uri.parse("https://launcher.example")));
          return;
        } catch (Exception e) {
          GameUtils.logMessage("Launcher : " + Log.getStackTraceString(e));
          return;
        }
      case 1:
        int i3 = MainActivity.initialFlag;
        try {
          mainActivity.startActivity(
              new Intent("android.intent.action.VIEW", Uri.parse("https://discord.gg/EXAMPLE")));
          return;
        } catch (Exception e2) {
          GameUtils.logMessage("Launcher : " + Log.getStackTraceString(e2));
          return;
        }
      case 2:
        int i4 = MainActivity.initialFlag;
        try {
          Intent intent = new Intent("android.intent.action.SENDTO");
          intent.setData(Uri.parse("mailto:"));
          intent.putExtra("android.intent.extra.EMAIL", "support@launcher.example");
          // Only the email branch checks for a handler first. With no mail app, the click does
          // nothing.
          if (intent.resolveActivity(mainActivity.getPackageManager()) != null) {
            mainActivity.startActivity(intent);
            return;
          }
          return;
        } catch (Exception e3) {
          GameUtils.logMessage("Launcher : " + Log.getStackTraceString(e3));
          return;
        }
      default:
        int i5 = MainActivity.initialFlag;
        try {
          Intent intent2 = new Intent("android.intent.action.VIEW");
          intent2.setData(Uri.parse("https://launcher.example/licenses.html"));
          mainActivity.startActivity(intent2);
          return;
        } catch (Exception e4) {
          GameUtils.logMessage("Launcher : " + Log.getStackTraceString(e4));
          return;
        }
    }
  }
}

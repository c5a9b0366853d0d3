package cyou.alrira.alrira.activities

/*
 * Stand-in for the rewarded-ad service behind the menu's "watch ad" item: no ad service runs
 * here, so there is never an ad to show and nothing to reward.
 */

suspend fun watchAdTask() {}

fun MainActivity.onWatchAdFinished() {}

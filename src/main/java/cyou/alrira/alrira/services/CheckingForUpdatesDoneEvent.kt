package cyou.alrira.alrira.services

import logging.LogReporter

/**
 * Posted on the main looper when an update check ends: one UpdateNotification per update, by
 * LogReporter mode 3 for UpdateService and mode 4 for UpdateWorker.
 */
class CheckingForUpdatesDoneEvent(target: Any, updates: List<UpdateService.Update>) :
    Runnable by LogReporter(target, if (target is UpdateWorker) 4 else 3, ArrayList(updates))

/*
 * Periodic WorkManager job that runs the check of the DeadManSwitch instance created in this
 * process.
 */
package com.galvitor.chat.safety

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Periodic background worker scheduled by the dead man's switch.
 */
class DeadManSwitchWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    
    override suspend fun doWork(): Result {
        Log.d("DeadManSwitchWorker", "Running periodic check")
        // When no switch exists yet, running is null and nothing is checked, but the run still
        // reports success.
        DeadManSwitch.running?.check()
        return Result.success()
    }
}

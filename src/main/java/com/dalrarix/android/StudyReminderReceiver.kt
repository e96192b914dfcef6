/*
 * Handles one-shot reminder broadcasts. The "kind" extra picks the daily, streak-risk or calendar
 * check, and each check can post a notification under its own fixed id. Every broadcast ends by
 * rescheduling, so a null or unknown kind posts nothing but still sets the next alarms.
 */
package com.dalrarix.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate

class StudyReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.getStringExtra("kind")) {
            "daily" -> if (EngagementPreferences.allowed(context)) post(context, 1, context.getString(R.string.reminder_daily))
            "risk" -> {
                val days = EngagementPreferences.days(context)
                val today = LocalDate.now(EngagementPreferences.zone(context))
                val streak = EngagementPolicy.streak(days, today)
                // Warns only about a live streak that has not yet been extended today; days holds
                // ISO dates such as 2026-12-22, the same form today.toString() produces.
                if (EngagementPreferences.allowed(context) && streak > 0 && today.toString() !in days) post(context, 2, context.getString(R.string.reminder_risk, streak))
            }
            "calendar" -> if (EngagementPreferences.eventInOneHour(context)) post(context, 3, context.getString(R.string.reminder_calendar))
        }
        // The alarms are one-shot, so the next one of each kind is set here.
        EngagementPreferences.reschedule(context)
    }

    /**
     * With fixed ids 1 to 3, a repeat of the same kind replaces its earlier notification instead
     * of stacking.
     */
    private fun post(c: Context, id: Int, text: String) {
        val manager = c.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("study", c.getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT))
        manager.notify(id, Notification.Builder(c, "study").setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(c.getString(R.string.app_name)).setContentText(text).setAutoCancel(true).build())
    }
}

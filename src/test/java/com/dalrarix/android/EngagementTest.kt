/*
 * Robolectric tests that seed the engagement preferences directly, drive the policy, receivers and
 * widget, and read results through the shadow notification, alarm, calendar and widget managers.
 * Most tests call permit first, and fire replays the exact intent an alarm would deliver.
 */
package com.dalrarix.android

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CALENDAR
import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class EngagementTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = EngagementPreferences.prefs(app)
    private val notifications = app.getSystemService(NotificationManager::class.java)
    /**
     * Getters, so each read counts the shadow state at that moment.
     */
    private val posted get() = shadowOf(notifications).allNotifications.size
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size
    /**
     * UTC, matching the zone permit stores, so studied dates line up with the code's own today.
     */
    private val today = LocalDate.now(ZoneOffset.UTC)

    private fun permit(vararg more: String) {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS, *more)
        prefs.edit().putBoolean("enabled", true).putString("timeZone", "UTC").apply()
    }

    private fun fire(kind: String) = StudyReminderReceiver().onReceive(app, shadowOf(EngagementPreferences.pending(app, kind)).savedIntent)

    /**
     * Replaces the whole set with ISO date strings, the form the code compares against.
     */
    private fun studied(vararg days: LocalDate) = prefs.edit().putStringSet("studiedDays", days.map { "$it" }.toSet()).apply()

    @Test fun exportAndRestore() {
        prefs.edit().putInt("goal", 9).putInt("dailyHour", 7).putString("timeZone", "UTC").apply()
        val out = EngagementPreferences.export(app)
        // The stored goal of 9 is exported as 5, while dailyHour and timeZone pass through
        // unchanged.
        assertEquals(listOf(5, 7, "UTC"), listOf(out["goal"], out["dailyHour"], out["timeZone"]))
        val account = """"account":{"settings":{"goal":2}}"""
        val journal = """"journal":[{"id":"a","kind":"settings","body":{"settings":{"goal":3}}},{"id":"b","kind":"settings","body":{"settings":{"goal":4}}},7]"""
        // With a journal present, the goal becomes 3: entry b, marked in journalConflicts, is not
        // applied, the bare 7 is skipped, and the account's 2 does not win.
        EngagementPreferences.restore(app, JSONObject("""{$journal,"journalConflicts":{"b":true},$account}"""))
        assertEquals(3, EngagementPreferences.goal(app))
        EngagementPreferences.restore(app, JSONObject("{$account}"))
        assertEquals(2, EngagementPreferences.goal(app))
        EngagementPreferences.restore(app, JSONObject("{}"))
        assertEquals(2, EngagementPreferences.goal(app))
        permit()
        // Restoring with reminders enabled leaves two alarms scheduled, even with dailyHour 24.
        EngagementPreferences.restore(app, JSONObject("""{"account":{"settings":{"enabled":true,"dailyHour":24}}}"""))
        assertEquals(2, alarms)
    }

    @Test fun policyRules() {
        val day = LocalDate.of(2026, 12, 23)
        // With today missing, the streak counts back from the day before: the 22nd and 21st give
        // 2, while a gap on the 22nd gives 0.
        assertEquals(2, EngagementPolicy.streak(setOf("2026-12-22", "2026-12-21"), day))
        assertEquals(0, EngagementPolicy.streak(setOf("2026-12-21"), day))
        val now = ZonedDateTime.parse("2026-12-23T18:00Z")
        // At exactly 18:00, the next run is tomorrow's 18:00.
        assertEquals(now.plusDays(1).toInstant().toEpochMilli(), EngagementPolicy.nextTime(18, 0, now))
        assertFalse(EngagementPolicy.allowed(true, 2000, true, 1000))
        // Answers must be non-blank and at most 2000 characters long.
        assertFalse(EngagementPolicy.answerValid(" ") || EngagementPolicy.answerValid("a".repeat(2001)))
        assertTrue(EngagementPolicy.answerValid("a".repeat(2000)))
    }

    @Test fun dailyReminder() {
        permit()
        // While muted until Long.MAX_VALUE, the daily reminder posts nothing; after unmuting it
        // posts one, and firing leaves two alarms.
        prefs.edit().putLong("mutedUntil", Long.MAX_VALUE).apply()
        fire("daily")
        assertEquals(0, posted)
        prefs.edit().putLong("mutedUntil", 0).apply()
        fire("daily")
        assertEquals(listOf(1, 2), listOf(posted, alarms))
    }

    @Test fun riskReminder() {
        permit()
        // Having studied today suppresses the risk warning; with only yesterday, the streak is 1
        // and the warning posts.
        studied(today, today.minusDays(1))
        fire("risk")
        assertEquals(0, posted)
        studied(today.minusDays(1))
        fire("risk")
        assertEquals(listOf(1, 2), listOf(posted, alarms))
    }

    @Test fun calendarReminderOncePerEvent() {
        permit(READ_CALENDAR)
        prefs.edit().putBoolean("calendar", true).apply()
        // The event starts one hour from now. The cursor is reset each round and cancelAll clears
        // the count, so 1 - it expects one post and then none for the same event, with three
        // alarms while calendar is on.
        val begin = System.currentTimeMillis() + 60 * 60_000
        repeat(2) {
            shadowOf(app.contentResolver).setCursor(RoboCursor().apply { setColumnNames(listOf("begin", "allDay")); setResults(arrayOf(arrayOf(begin, 0))) })
            fire("calendar")
            assertEquals(listOf(1 - it, 3), listOf(posted, alarms))
            notifications.cancelAll()
        }
    }

    @Test fun bootRefreshesWidgetAndAlarms() {
        permit()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(DalrarixWidget::class.java, R.layout.dalrarix_widget)
        studied(today, today.minusDays(1))
        prefs.edit().putInt("goal", 3).apply()
        EngagementBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Studying today and yesterday gives a streak of 2, shown with goal 3; boot also
        // reschedules two alarms.
        assertEquals(app.getString(R.string.widget_text, 2, 3), (widgets.getViewFor(id) as TextView).text.toString())
        assertEquals(2, alarms)
    }
}

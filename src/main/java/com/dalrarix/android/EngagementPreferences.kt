/*
 * Keeps engagement settings in a private SharedPreferences file and turns them into AlarmManager
 * broadcasts to StudyReminderReceiver. reschedule cancels and re-arms the daily and risk alarms at
 * stored times in the stored zone, plus a calendar check half an hour out, and clears all
 * notifications when delivery is not allowed. restore writes settings from a JSON payload and then
 * calls reschedule, so alarms follow the new values. eventInOneHour reads calendar instances and
 * stores the last reported begin time so each event is reported once.
 */
package com.dalrarix.android

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.CalendarContract
import android.content.ContentUris
import java.time.ZoneId
import java.time.ZonedDateTime

import org.json.JSONObject

object EngagementPreferences {
    fun prefs(c: Context): SharedPreferences =c.getSharedPreferences("dalrarix.engagement.preferences",Context.MODE_PRIVATE)
    /**
     * A missing set yields the empty default, so the non-null assertion holds.
     */
    fun days(c: Context): Set<String> =prefs(c).getStringSet("studiedDays",emptySet())!!
    /**
     * A missing or unparsable zone id falls back to the system default zone.
     */
    fun zone(c: Context)=try{ZoneId.of(prefs(c).getString("timeZone",ZoneId.systemDefault().id)!!)}catch(_:Exception){ZoneId.systemDefault()}
    /**
     * Clamped on read because restore stores the goal unclamped; a stored 0 reads as 1 and 9 as 5.
     */
    fun goal(c: Context)=prefs(c).getInt("goal",1).coerceIn(1,5)
    /**
     * Below API 33 there is no runtime notification permission, but app-level notifications must
     * still be enabled.
     */
    fun permitted(c: Context)=(Build.VERSION.SDK_INT<33||c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED)&&c.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
    /**
     * A mutedUntil of 0 means not muted.
     */
    fun allowed(c: Context)=EngagementPolicy.allowed(prefs(c).getBoolean("enabled",false),prefs(c).getLong("mutedUntil",0),permitted(c),System.currentTimeMillis())
    /**
     * Request code and action both derive from kind, so each kind maps to one PendingIntent that
     * later calls update or cancel.
     */
    fun pending(c: Context,kind:String)=PendingIntent.getBroadcast(c,kind.hashCode(),Intent(c,StudyReminderReceiver::class.java).setAction("com.dalrarix.android.STUDY.$kind").putExtra("kind",kind),PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    /**
     * Daily defaults to 18:00 and risk to 21:00, and both ignore the mute; the calendar check also
     * needs no active mute, the calendar flag and READ_CALENDAR, and fires 30 minutes out.
     */
    fun reschedule(c: Context){ val m=c.getSystemService(AlarmManager::class.java); listOf("daily" to 18,"risk" to 21).forEach{(kind,default)->val pending=pending(c,kind); m.cancel(pending); if(prefs(c).getBoolean("enabled",false)&&permitted(c)){val h=prefs(c).getInt("${kind}Hour",default); val mi=prefs(c).getInt("${kind}Minute",0); val now=ZonedDateTime.now(zone(c)); m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,EngagementPolicy.nextTime(h,mi,now), pending)} }; m.cancel(pending(c,"calendar")); if(allowed(c)&&prefs(c).getBoolean("calendar",false)&&c.checkSelfPermission(android.Manifest.permission.READ_CALENDAR)==PackageManager.PERMISSION_GRANTED) m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+30*60_000,pending(c,"calendar")); if(!allowed(c)) c.getSystemService(NotificationManager::class.java).cancelAll() }
    // True once per event: a timed calendar event starting 45 to 75 minutes from now that was not reported before
    fun eventInOneHour(c: Context,now:Long=System.currentTimeMillis()):Boolean{if(!allowed(c)||!prefs(c).getBoolean("calendar",false)||c.checkSelfPermission(android.Manifest.permission.READ_CALENDAR)!=PackageManager.PERMISSION_GRANTED)return false; val uri=CalendarContract.Instances.CONTENT_URI.buildUpon().also{ContentUris.appendId(it,now+45*60_000); ContentUris.appendId(it,now+75*60_000)}.build(); return try{c.contentResolver.query(uri, arrayOf(CalendarContract.Instances.BEGIN,CalendarContract.Instances.ALL_DAY),null,null,"${CalendarContract.Instances.BEGIN} ASC")?.use{ var found=false; while(!found&&it.moveToNext()){val begin=it.getLong(0); found=it.getInt(1)==0&&begin in (now+45*60_000)..(now+75*60_000)&&prefs(c).getLong("lastCalendarEvent",0)!=begin; if(found)prefs(c).edit().putLong("lastCalendarEvent",begin).apply()}; found} ?:false}catch(_:SecurityException){false}}
    /**
     * Writes the same keys restore reads; goal is clamped, while timeZone is the raw stored
     * string.
     */
    fun export(c: Context)=JSONObject().put("goal",goal(c)).put("timeZone",prefs(c).getString("timeZone",ZoneId.systemDefault().id)).put("dailyHour",prefs(c).getInt("dailyHour",18)).put("dailyMinute",prefs(c).getInt("dailyMinute",0)).put("riskHour",prefs(c).getInt("riskHour",21)).put("riskMinute",prefs(c).getInt("riskMinute",0)).put("enabled",prefs(c).getBoolean("enabled",false)).put("mutedUntil",prefs(c).getLong("mutedUntil",0))
    fun restore(c: Context,data:JSONObject){
        // Latest pending settings change without a conflict wins, otherwise the account's settings
        val pending = EngagementStore.objects(data.optJSONArray("journal")).lastOrNull { it.optString("kind") == "settings" && (data.optJSONObject("journalConflicts")?.has(it.getString("id")) != true) }
        // A pending entry whose body lacks settings falls back to the account settings; with
        // neither, preferences and alarms stay untouched.
        val settings = pending?.optJSONObject("body")?.optJSONObject("settings")
            ?: data.optJSONObject("account")?.optJSONObject("settings")
            ?: return
        // Hours and minutes are clamped here, while goal and timeZone are checked only on read; a
        // missing enabled becomes false and a missing mutedUntil 0.
        prefs(c).edit()
            .putInt("goal", settings.optInt("goal", 1))
            .putString("timeZone", settings.optString("timeZone", ZoneId.systemDefault().id))
            .putInt("dailyHour", settings.optInt("dailyHour", 18).coerceIn(0,23))
            .putInt("dailyMinute", settings.optInt("dailyMinute", 0).coerceIn(0,59))
            .putInt("riskHour", settings.optInt("riskHour", 21).coerceIn(0,23))
            .putInt("riskMinute", settings.optInt("riskMinute", 0).coerceIn(0,59))
            .putBoolean("enabled", settings.optBoolean("enabled"))
            .putLong("mutedUntil", settings.optLong("mutedUntil"))
            .apply()
        // apply updates the in-memory preferences at once, so reschedule already sees the restored
        // values.
        reschedule(c)
    }
}

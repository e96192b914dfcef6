/*
 * Pure rules for study streaks, reminder times, notification gating and answer length, with no
 * Android state.
 */
package com.dalrarix.android

import java.time.LocalDate
import java.time.ZonedDateTime

object EngagementPolicy {
    /**
     * Counts consecutive studied days back from today, or from yesterday if today is absent;
     * yesterday and the day before present gives 2.
     */
    fun streak(days: Set<String>, today: LocalDate = LocalDate.now()): Int { var d=if(days.contains(today.toString())) today else today.minusDays(1); var n=0; while(days.contains(d.toString())){n++;d=d.minusDays(1)}; return n }
    /**
     * A time equal to or before now rolls to tomorrow; out-of-range hour or minute throws
     * IllegalArgumentException.
     */
    fun nextTime(hour:Int, minute:Int, now: ZonedDateTime = ZonedDateTime.now()): Long { require(hour in 0..23 && minute in 0..59); var at=now.withHour(hour).withMinute(minute).withSecond(0).withNano(0); if(!at.isAfter(now)) at=at.plusDays(1); return at.toInstant().toEpochMilli() }
    fun allowed(enabled:Boolean, mutedUntil:Long, permission:Boolean, now:Long)= enabled&&permission&&now>=mutedUntil
    fun answerValid(answer:String)= answer.isNotBlank()&&answer.length<=2000
}

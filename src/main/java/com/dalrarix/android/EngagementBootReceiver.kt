/*
 * Whatever broadcast arrives, re-arms the study reminder alarms and refreshes the widget data.
 */
package com.dalrarix.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class EngagementBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        EngagementPreferences.reschedule(context)
        DalrarixWidgetData.refresh(context)
    }
}

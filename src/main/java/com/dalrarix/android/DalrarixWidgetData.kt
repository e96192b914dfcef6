/*
 * Computes the study streak from the stored days and today's date in the stored zone. It then
 * writes the streak and the goal into one RemoteViews, which is pushed to every placed
 * DalrarixWidget.
 */
package com.dalrarix.android

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import java.time.LocalDate

object DalrarixWidgetData {
    fun refresh(context: Context) {
        val streak = EngagementPolicy.streak(EngagementPreferences.days(context), LocalDate.now(EngagementPreferences.zone(context)))
        val views = RemoteViews(context.packageName, R.layout.dalrarix_widget)
        views.setTextViewText(R.id.widget_text, context.getString(R.string.widget_text, streak, EngagementPreferences.goal(context)))
        val manager = AppWidgetManager.getInstance(context)
        manager.updateAppWidget(manager.getAppWidgetIds(ComponentName(context, DalrarixWidget::class.java)), views)
    }
}

class DalrarixWidget : AppWidgetProvider() {
    /**
     * The given ids and manager are ignored because refresh looks up and updates all of this
     * provider's widgets itself.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = DalrarixWidgetData.refresh(context)
}

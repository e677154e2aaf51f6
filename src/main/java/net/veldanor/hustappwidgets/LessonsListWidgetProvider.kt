package net.veldanor.hustappwidgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import yi.ScheduleRepository

/**
 * The week timetable as a list whose single item LessonsListRemoteViewsService draws.
 */
class LessonsListWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The service loads week 1 when it is given none, so that is the week when none is stored.
        val weekNumber = ScheduleRepository.storedWeekNumber(context).takeIf { it > 0 } ?: 1
        // The template opens the app; each item's fill-in intent is merged into it, so it is mutable.
        val openApp = Intent().setComponent(ComponentName("net.veldanor.hustapp", "net.veldanor.hustapp.MainActivity"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val template = PendingIntent.getActivity(
            context, 0, openApp, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        appWidgetIds.forEach { appWidgetId ->
            val serviceIntent = Intent(context, LessonsListRemoteViewsService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra("week_number", weekNumber)
                // The extras differ per widget, so the data does too and each gets its own factory.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            val views = RemoteViews(context.packageName, R.layout.widget_lessons_list)
            views.setRemoteAdapter(R.id.lessons_list, serviceIntent)
            views.setPendingIntentTemplate(R.id.lessons_list, template)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}

package widgetupdate

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.util.Calendar
import net.veldanor.hustappwidgets.WidgetRefreshReceiver

/**
 * Updates the placed widgets and arms the timed refresh that keeps what depends on the clock (the
 * running lesson, ended lessons, the noon switch) right.
 */
object WidgetUpdater {
    const val ACTION_TIMED_REFRESH = "net.veldanor.hustappwidgets.WIDGET_TIMED_REFRESH"

    /**
     * Arms one inexact alarm at the start of the next minute that sends ACTION_TIMED_REFRESH to
     * WidgetRefreshReceiver. The PendingIntent is always the same one, so arming again replaces the
     * earlier alarm.
     */
    fun prepare(context: Context) {
        val nextMinute = Calendar.getInstance().apply {
            add(Calendar.MINUTE, 1)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val intent = Intent(context, WidgetRefreshReceiver::class.java).setAction(ACTION_TIMED_REFRESH)
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        context.getSystemService(AlarmManager::class.java)
            ?.set(AlarmManager.RTC, nextMinute.timeInMillis, pendingIntent)
    }

    /** Runs updateProvider for every widget provider that the manifest registers. */
    fun updateAll(context: Context) {
        val query = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName)
        context.packageManager.queryBroadcastReceivers(query, 0).forEach {
            updateProvider(context, Class.forName(it.activityInfo.name))
        }
    }

    /**
     * Hands that provider ACTION_APPWIDGET_UPDATE with the ids of its placed widgets, so its onUpdate
     * runs for them; nothing when none is placed. The intent goes straight to a new instance of the
     * provider, as the system delivers a broadcast to a manifest receiver, and the update is done
     * when this returns.
     */
    fun updateProvider(context: Context, providerClass: Class<*>) {
        val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, providerClass))
        if (ids.isEmpty()) return
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setClass(context, providerClass)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        (providerClass.getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(context, intent)
    }
}

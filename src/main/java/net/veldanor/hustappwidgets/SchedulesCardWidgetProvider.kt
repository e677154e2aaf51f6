/*
 * Reads schedule entries stored as JSON in SharedPreferences and renders a home-screen card from
 * them. The top-level reader turns each stored entry into a WidgetSchedule. On every update the
 * provider calls that reader for each widget id and keeps the entries that pass both LessonHelper
 * checks. It orders those by start time and binds at most two into RemoteViews. Both layouts get
 * the header and date views, and WidgetUpdater.prepare runs only after all ids have been pushed.
 */
package net.veldanor.hustappwidgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import schedule.LessonHelper
import widgetupdate.WidgetUpdater

import org.json.JSONObject

/**
 * Shared function for reading schedules from SharedPreferences by all schedule widgets
 */
fun readSchedulesFromSharedPreferences(context: Context): List<WidgetSchedule> {
    val schedules = mutableListOf<WidgetSchedule>()

    try {
        // Must match SHARED_PREFS_NAME and SCHEDULES_DATA_KEY in NativeWidgetsModule.
        val prefsName = "LessonSchedule_prefs"
        val keyName = "widget_Schedules"

        val sharedPrefs: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val jsonData = sharedPrefs.getString(keyName, "")

        // When the key is missing, the "" default applies, so the function returns an empty list
        // without parsing anything.
        if (jsonData != null && jsonData.isNotEmpty()) {
            val jsonObject = JSONObject(jsonData)
            // Throws when the stored JSON has no "schedules" array. That case ends in the catch
            // with an empty list.
            val schedulesArray = jsonObject.getJSONArray("schedules")

            // The catch sits outside this loop, so an entry missing a required field stops parsing
            // there but keeps the entries already added. For example, if the third of five entries
            // lacks "color", two entries come back.
            for (i in 0 until schedulesArray.length()) {
                val scheduleObj = schedulesArray.getJSONObject(i)

                val date = scheduleObj.getString("date")
                val title = scheduleObj.getString("name")
                // Only note is optional and falls back to "". Every other field uses getString and
                // throws when it is absent.
                val note = scheduleObj.optString("note", "")
                val startTime = scheduleObj.getString("startTime")
                val endTime = scheduleObj.getString("endTime")
                val color = scheduleObj.getString("color")

                schedules.add(WidgetSchedule(date, title, note, startTime, endTime, color))
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return schedules
}

/**
 * Card with up to two of today's schedules that have not ended; the empty layout when none remain.
 */
class SchedulesCardWidgetProvider : AppWidgetProvider() {

    /**
     * These patterns are handed to LessonHelper for the date and end-time checks, and both use the
     * device's default locale.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { updateWidget(context, appWidgetManager, it) }
        WidgetUpdater.prepare(context)
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Start times that toMinutes cannot convert sort last through Int.MAX_VALUE. For example,
        // 14:00, an unparsable value and 09:30 order as 09:30, 14:00, and take(2) then drops the
        // unparsable one.
        val schedules = readSchedulesFromSharedPreferences(context)
            .filter { LessonHelper.matchesDate(it.date, dateFormat) && LessonHelper.endsAfterNow(it.endTime, timeFormat) }
            .sortedBy { LessonHelper.toMinutes(it.startTime) ?: Int.MAX_VALUE }
            .take(2)
        val layoutId = if (schedules.isNotEmpty()) R.layout.schedules_card else R.layout.schedules_card_empty
        val views = RemoteViews(context.packageName, layoutId)
        LessonHelper.bindCardHeader(context, views, 1, headerTextId = R.id.v, openAppTextId = R.id.b)
        LessonHelper.setDateViews(views, R.id.c, R.id.t1, Calendar.getInstance())

        // Color.parseColor throws on a color string it cannot read, and nothing in this method
        // catches that.
        schedules.getOrNull(0)?.let { schedule ->
            views.setInt(R.id.Z, "setBackgroundColor", Color.parseColor(schedule.color))
            views.setTextViewText(R.id.b0, schedule.name)
            views.setTextViewText(R.id.a0, schedule.note)
            views.setTextViewText(R.id.c0, "${schedule.startTime} - ${schedule.endTime}")

            // With only one entry, the second slot's ids go to LessonHelper.showEmptySlot.
            schedules.getOrNull(1)?.let { nextSchedule ->
                views.setInt(R.id.A, "setBackgroundColor", Color.parseColor(nextSchedule.color))
                views.setTextViewText(R.id.B, nextSchedule.name)
            } ?: LessonHelper.showEmptySlot(views, R.id.A, R.id.B)
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}

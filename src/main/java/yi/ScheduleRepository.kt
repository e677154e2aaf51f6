package yi

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import net.veldanor.hustappwidgets.LessonsListWidgetProvider
import org.json.JSONObject
import schedule.LessonStore

/** What the list service reads from the stored JSON and the placed list widgets. */
object ScheduleRepository {
    fun loadScheduleJson(context: Context): JSONObject = LessonStore.loadJson(context)

    /** The JSON's "periods"; empty when absent, and an entry missing a field is skipped. */
    fun loadPeriodTimes(context: Context): List<PeriodTime> {
        val periods = loadScheduleJson(context).optJSONArray("periods") ?: return emptyList()
        return (0 until periods.length()).mapNotNull { i ->
            runCatching {
                val period = periods.getJSONObject(i)
                PeriodTime(period.getInt("period"), period.getString("startTime"), period.getString("endTime"))
            }.getOrNull()
        }
    }

    /** The stored currentWeekNumber; 0 when absent. */
    fun storedWeekNumber(context: Context): Int = loadScheduleJson(context).optInt("currentWeekNumber", 0)

    /** The stored JSON text itself, so it changes whenever the stored JSON does. */
    fun scheduleSignature(context: Context): String =
        context.getSharedPreferences("LessonSchedule_prefs", Context.MODE_PRIVATE)
            .getString("widget_LessonSchedule", "") ?: ""

    /** True when a placed list widget is at least four cells (250 dp) tall. */
    fun isLargeWidget(context: Context): Boolean {
        val manager = AppWidgetManager.getInstance(context)
        return manager.getAppWidgetIds(ComponentName(context, LessonsListWidgetProvider::class.java)).any {
            manager.getAppWidgetOptions(it).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) >= 250
        }
    }
}

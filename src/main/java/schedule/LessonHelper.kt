package schedule

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** What the overview, lessons card and schedules card widgets share. */
object LessonHelper {
    private val weekdays = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

    /** Minutes since midnight of the calendar's time. */
    fun minutesOfDay(calendar: Calendar): Int =
        calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)

    /** Minutes since midnight of an "HH:mm" time; null when it cannot be read. */
    fun toMinutes(time: String): Int? {
        val parts = time.trim().split(":")
        if (parts.size != 2) return null
        val hours = parts[0].toIntOrNull() ?: return null
        val minutes = parts[1].toIntOrNull() ?: return null
        return hours * 60 + minutes
    }

    /** True while the lesson runs: it has started and not yet ended at minute now. */
    fun isCurrentLesson(lesson: Lesson, now: Int): Boolean {
        val start = toMinutes(lesson.startTime) ?: return false
        val end = toMinutes(lesson.endTime) ?: return false
        return now in start until end
    }

    /** True when date is today's date written in dateFormat. */
    fun matchesDate(date: String, dateFormat: SimpleDateFormat): Boolean = date == dateFormat.format(Date())

    /** True while endTime, read with timeFormat, is still ahead of the current minute. */
    fun endsAfterNow(endTime: String, timeFormat: SimpleDateFormat): Boolean {
        val end = runCatching { timeFormat.parse(endTime) }.getOrNull() ?: return false
        val now = timeFormat.parse(timeFormat.format(Date())) ?: return false
        return end.after(now)
    }

    fun formatName(name: String): String = name.trim()

    /** Writes the calendar's date and its weekday, 周一 to 周日. */
    fun setDateViews(views: RemoteViews, dateId: Int, weekdayId: Int, calendar: Calendar) {
        views.setTextViewText(dateId, SimpleDateFormat("M月d日", Locale.getDefault()).format(calendar.time))
        views.setTextViewText(weekdayId, weekdays[calendar.get(Calendar.DAY_OF_WEEK) - 1])
    }

    /** Makes the view open the app. */
    fun bindHeader(context: Context, views: RemoteViews, requestCode: Int, viewId: Int) {
        openAppIntent(context, requestCode)?.let { views.setOnClickPendingIntent(viewId, it) }
    }

    /** Makes the card's header text and its open-app text open the app. */
    fun bindCardHeader(context: Context, views: RemoteViews, requestCode: Int, headerTextId: Int, openAppTextId: Int) {
        openAppIntent(context, requestCode)?.let {
            views.setOnClickPendingIntent(headerTextId, it)
            views.setOnClickPendingIntent(openAppTextId, it)
        }
    }

    /** Leaves the second slot blank: no colour bar and no name. */
    fun showEmptySlot(views: RemoteViews, barId: Int, nameId: Int) {
        views.setInt(barId, "setBackgroundColor", Color.TRANSPARENT)
        views.setTextViewText(nameId, "")
    }

    /** The app's launch intent, as LessonsTableWidgetProvider makes it; null when it has none. */
    private fun openAppIntent(context: Context, requestCode: Int): PendingIntent? {
        val launchIntent = context.packageManager.getLaunchIntentForPackage("net.veldanor.hustapp") ?: return null
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            context, requestCode, launchIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}

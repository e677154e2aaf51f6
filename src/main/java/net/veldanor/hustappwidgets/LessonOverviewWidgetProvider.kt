/*
 * Renders a home-screen widget that shows up to two of today's lessons. For each widget id,
 * updateWidget loads all lessons from LessonStore, keeps those dated today and orders them by
 * start minute. It then picks the current lesson and the next one, or the next two lessons when
 * none is current. bindLessonRow fills one row of RemoteViews for each chosen lesson, and the
 * result is pushed through AppWidgetManager. After every id is drawn, onUpdate calls
 * WidgetUpdater.prepare.
 */
package net.veldanor.hustappwidgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import schedule.Lesson
import schedule.LessonHelper
import schedule.LessonStore
import schedule.R
import widgetupdate.WidgetUpdater

class LessonOverviewWidgetProvider : AppWidgetProvider() {

    /**
     * Produces the same yyyy-MM-dd text that each stored Lesson.date is compared against by plain
     * string equality, so a date stored in any other shape never counts as today.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { updateWidget(context, appWidgetManager, it) }
        WidgetUpdater.prepare(context)
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.m)
        val calendar = Calendar.getInstance()
        val today = dateFormat.format(calendar.time)
        val now = LessonHelper.minutesOfDay(calendar)

        // Start times that toMinutes cannot turn into a number get Int.MAX_VALUE, so they sort
        // after every lesson with a valid start.
        val todayLessons = LessonStore.loadLessons(context)
            .filter { it.date == today }
            .sortedWith(compareBy { LessonHelper.toMinutes(it.startTime) ?: Int.MAX_VALUE })

        val currentLesson = todayLessons.firstOrNull { LessonHelper.isCurrentLesson(it, now) }
        // Keeps only lessons that start strictly after now, and an unparsable start maps to
        // Int.MIN_VALUE, so it is always dropped. Example: at now = 600 (10:00), a lesson starting
        // at 10:00 gives 600 > 600, which is false, so that lesson is not treated as later.
        val laterLessons = todayLessons.filter { (LessonHelper.toMinutes(it.startTime) ?: Int.MIN_VALUE) > now }
        // With a current lesson, slot one shows it and slot two shows the first later lesson;
        // without one, the two slots take the first two later lessons. Example: lessons at 8:00,
        // 10:00 and 14:00, with now = 620 and the 10:00 lesson current, give 10:00 then 14:00.
        val next1 = currentLesson ?: laterLessons.firstOrNull()
        val next2 = if (currentLesson != null) laterLessons.firstOrNull() else laterLessons.getOrNull(1)

        LessonHelper.bindHeader(context, views, appWidgetId, R.id.t)
        LessonHelper.setDateViews(views, R.id.F, R.id.Y, calendar)

        // With nothing left today, views O and G swap visibility so that only G shows, and neither
        // row is bound.
        if (next1 == null) {
            views.setViewVisibility(R.id.O, View.GONE)
            views.setViewVisibility(R.id.G, View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.O, View.VISIBLE)
            views.setViewVisibility(R.id.G, View.GONE)
            // The label text of each row depends on whether a current lesson was found, so the
            // same lesson can carry a different label in slot one than in slot two.
            bindLessonRow(
                context = context,
                views = views,
                lesson = next1,
                label = if (currentLesson != null) "当前" else "下节",
                labelId = R.id.J,
                barId = R.id.H,
                nameId = R.id.L,
                teacherId = R.id.N,
                locationId = R.id.K,
                startId = R.id.M,
                endId = R.id.I,
                textColor = context.getColor(R.color.b)
            )

            if (next2 != null) {
                views.setViewVisibility(R.id.V, View.VISIBLE)
                views.setViewVisibility(R.id.Q, View.GONE)
                bindLessonRow(
                    context = context,
                    views = views,
                    lesson = next2,
                    label = if (currentLesson != null) "下节" else "之后",
                    labelId = R.id.S,
                    barId = R.id.P,
                    nameId = R.id.U,
                    teacherId = R.id.X,
                    locationId = R.id.T,
                    startId = R.id.W,
                    endId = R.id.R,
                    textColor = context.getColor(R.color.c)
                )
            } else {
                // Reached when today has only one remaining or current lesson.
                showEmptySecondSlot(views)
            }
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Both slots share this method and differ only in their view ids, their label and their text
     * colour.
     */
    private fun bindLessonRow(
        context: Context,
        views: RemoteViews,
        lesson: Lesson,
        label: String,
        labelId: Int,
        barId: Int,
        nameId: Int,
        teacherId: Int,
        locationId: Int,
        startId: Int,
        endId: Int,
        textColor: Int
    ) {
        views.setTextViewText(labelId, label)
        views.setInt(labelId, "setTextColor", textColor)
        views.setInt(barId, "setBackgroundColor", parseColorOrDefault(lesson.color))
        views.setTextViewText(nameId, LessonHelper.formatName(lesson.name))
        val teacher = lesson.teacher.trim()
        // A teacher that is blank after trimming hides its view instead of leaving an empty line.
        views.setViewVisibility(teacherId, if (teacher.isEmpty()) View.GONE else View.VISIBLE)
        views.setTextViewText(teacherId, teacher)
        views.setTextViewText(locationId, lesson.location.trim())
        views.setTextViewText(startId, lesson.startTime)
        views.setTextViewText(endId, lesson.endTime)
        // The text colour is applied to every text view in the row, while the bar keeps the
        // lesson's own colour.
        listOf(nameId, teacherId, locationId, startId, endId).forEach {
            views.setInt(it, "setTextColor", textColor)
        }
    }

    private fun showEmptySecondSlot(views: RemoteViews) {
        views.setViewVisibility(R.id.V, View.GONE)
        views.setViewVisibility(R.id.Q, View.VISIBLE)
    }

    private fun parseColorOrDefault(color: String): Int {
        // runCatching catches the exception that Color.parseColor throws on a malformed or empty
        // string, so one bad colour falls back to the fixed default instead of aborting the whole
        // widget update.
        return runCatching { Color.parseColor(color) }.getOrDefault(Color.parseColor("#FF9292"))
    }
}

/*
 * Renders a card widget showing the next two of today's lessons that have not yet ended.
 * updateWidget reads lessons directly from the JSON returned by LessonStore.loadJson, narrows them
 * with selectUpcomingLessons, and picks one of two layouts depending on whether any remain. The
 * first lesson gets its colour bar, name, a location split by formatLocation, and its time range.
 * The second lesson gets only its colour and name, or an empty slot. onUpdate draws every id and
 * then calls WidgetUpdater.prepare.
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

class LessonsCardWidgetProvider : AppWidgetProvider() {

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Handed to endsAfterNow together with the stored end-time strings.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Group 1 lazily takes at least one character, and group 2 starts at the first ASCII letter,
     * digit or underscore after it, so the split can never fall at index 0.
     */
    private val locationSplitter = Regex("^(.+?)([A-Za-z0-9_].*)$")

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { updateWidget(context, appWidgetManager, it) }
        WidgetUpdater.prepare(context)
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val lessons = selectUpcomingLessons(loadLessons(context))
        // An empty selection switches to layout l, and the lesson block below is then skipped
        // entirely, so only the header and the date are bound.
        val layoutId = if (lessons.isNotEmpty()) {
            R.layout.n
        } else {
            R.layout.l
        }
        val views = RemoteViews(context.packageName, layoutId)
        // The card header is bound with 0, not with the real appWidgetId.
        LessonHelper.bindCardHeader(context, views, 0, headerTextId = R.id.v, openAppTextId = R.id.b)
        val calendar = Calendar.getInstance()
        LessonHelper.setDateViews(views, R.id.c, R.id.t1, calendar)

        lessons.getOrNull(0)?.let { lesson ->
            views.setInt(R.id.Z, "setBackgroundColor", Color.parseColor(lesson.color))
            views.setViewVisibility(R.id.Z, View.VISIBLE)
            views.setTextViewText(R.id.b0, lesson.name)
            views.setTextViewText(R.id.a0, formatLocation(lesson.location))
            views.setTextViewText(R.id.c0, "${lesson.startTime} - ${lesson.endTime}")

            // The second lesson fills only its colour and name; with fewer than two upcoming
            // lessons, its slot is shown as empty through LessonHelper.showEmptySlot.
            lessons.getOrNull(1)?.let { nextLesson ->
                views.setInt(R.id.A, "setBackgroundColor", Color.parseColor(nextLesson.color))
                views.setTextViewText(R.id.B, nextLesson.name)
            } ?: run {
                LessonHelper.showEmptySlot(views, R.id.A, R.id.B)
            }
        }

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    private fun selectUpcomingLessons(lessons: List<Lesson>): List<Lesson> {
        // The order matters: lessons are kept for today, sorted, filtered to those ending after
        // now, then capped at two. sortedBy compares startTime as strings, which matches clock
        // order only while times are zero-padded like 08:00, because 8:00 would sort after 10:00.
        return lessons
            .filter { LessonHelper.matchesDate(it.date, dateFormat) }
            .sortedBy { it.startTime }
            .filter { LessonHelper.endsAfterNow(it.endTime, timeFormat) }
            .take(2)
    }

    // Splits a location into two lines: first at whitespace, else before the first letter or digit.
    private fun formatLocation(rawLocation: String): String {
        val normalized = rawLocation.trim()
        if (normalized.isEmpty()) {
            return ""
        }

        // The first whitespace wins, so East Building 101 becomes East on one line and Building
        // 101 on the next.
        val splitIndex = normalized.indexOfFirst { ch -> ch.isWhitespace() }
        if (splitIndex >= 0) {
            val campus = normalized.substring(0, splitIndex).trim()
            val room = normalized.substring(splitIndex + 1).trim()
            if (campus.isNotEmpty() && room.isNotEmpty()) {
                return "$campus\n$room"
            }
        }

        // Without whitespace, the regex split applies. A CJK building name followed by A101 breaks
        // right before A101, while an ASCII-only Hall3A breaks after its first character into H
        // and all3A.
        val match = locationSplitter.matchEntire(normalized)
        if (match != null) {
            val campus = match.groupValues[1].trim()
            val room = match.groupValues[2].trim()
            if (campus.isNotEmpty() && room.isNotEmpty()) {
                return "$campus\n$room"
            }
        }

        // Reached when neither split gives two non-empty parts, for example a single-character
        // location.
        return normalized
    }

    private fun loadLessons(context: Context): List<Lesson> {
        val lessons = mutableListOf<Lesson>()
        val root = LessonStore.loadJson(context)
        // A missing key yields no lessons for that level rather than an error; the loops below
        // skip weeks without days and days without lessons in the same way.
        if (!root.has("weeks")) {
            return lessons
        }

        val weeks = root.getJSONArray("weeks")
        for (i in 0 until weeks.length()) {
            val week = weeks.getJSONObject(i)
            if (!week.has("days")) {
                continue
            }

            val days = week.getJSONArray("days")
            for (j in 0 until days.length()) {
                val day = days.getJSONObject(j)
                if (!day.has("lessons")) {
                    continue
                }

                val dayLessons = day.getJSONArray("lessons")
                for (k in 0 until dayLessons.length()) {
                    val lesson = dayLessons.getJSONObject(k)
                    // Each lesson is parsed inside its own try, so an entry missing a required
                    // field such as startTime or startPeriod is logged and skipped while the rest
                    // still load. Location defaults to an empty string and color to #FFFFFF.
                    try {
                        lessons.add(
                            Lesson(
                                date = day.getString("date"),
                                startTime = lesson.getString("startTime"),
                                endTime = lesson.getString("endTime"),
                                name = lesson.getString("name"),
                                location = lesson.optString("location", ""),
                                startPeriod = lesson.getInt("startPeriod"),
                                endPeriod = lesson.getInt("endPeriod"),
                                dayOfWeek = day.getInt("dayOfWeek"),
                                color = lesson.optString("color", "#FFFFFF")
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return lessons
    }
}

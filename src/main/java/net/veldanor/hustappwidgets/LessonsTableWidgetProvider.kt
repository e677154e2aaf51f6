/*
 * Renders a home-screen widget that shows the current week's timetable as a half-day grid of eight
 * period rows, built from a JSON schedule kept in shared preferences. onUpdate rebuilds each
 * widget through updateAppWidget. That method shows a holiday layout when the JSON flags
 * semesterEnded. Otherwise it builds the normal layout: header labels, the Monday-to-Sunday dates
 * with today highlighted, the time column and the lesson columns for each weekday. Before noon the
 * grid covers periods 1 to 8 and from noon periods 5 to 12; setTimeColumn and
 * loadAndDisplayLessons each read the clock to apply that split. Each cell and lesson block
 * carries a PendingIntent that opens the app's launch activity when one is found.
 */
package net.veldanor.hustappwidgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import schedule.LessonStore

/**
 * Holds no fields, so every update reads the stored JSON again and shows whatever schedule was
 * last written to preferences.
 */
class LessonsTableWidgetProvider : AppWidgetProvider() {
    /**
     * Flattens the current week's days into WidgetLesson values. Date and dayOfWeek come from the
     * enclosing day and the rest from each lesson; location defaults to empty and every other
     * field is required. A lesson with a missing or unreadable field is logged and skipped on its
     * own while the others are kept. Errors outside that per-lesson try, such as a days entry that
     * is not an object, are not caught in this method.
     */
    private fun readLessonsFromSharedPreferences(context: Context): List<WidgetLesson> {
        // An absent key or unparsable JSON gives an empty object, which has no weeks, so the list
        // is empty.
        val obj = LessonStore.loadJson(context)
        val result = mutableListOf<WidgetLesson>()
        val currentWeek = getCurrentWeekNumber(context)
        // With no weeks array the list is empty, so no weekday column is filled.
        if (!obj.has("weeks")) return result
        val weeks = obj.getJSONArray("weeks")
        for (i in 0 until weeks.length()) {
            val week = weeks.getJSONObject(i)
            if (!week.has("weekNumber")) continue
            // Only the week whose weekNumber equals the current week is read. The current week
            // falls back to 1 when it is not stored.
            // A weekNumber that is not a number matches no week.
            if (week.optInt("weekNumber", currentWeek - 1) != currentWeek) continue
            if (!week.has("days")) continue
            val days = week.getJSONArray("days")
            for (j in 0 until days.length()) {
                val day = days.getJSONObject(j)
                if (!day.has("lessons")) continue
                val lessons = day.getJSONArray("lessons")
                for (k in 0 until lessons.length()) {
                    val l = lessons.getJSONObject(k)
                    try {
                        result.add(
                            WidgetLesson(
                                date = day.getString("date"),
                                startTime = l.getString("startTime"),
                                endTime = l.getString("endTime"),
                                name = l.getString("name"),
                                location = l.optString("location", ""),
                                startPeriod = l.getInt("startPeriod"),
                                endPeriod = l.getInt("endPeriod"),
                                dayOfWeek = day.getInt("dayOfWeek"),
                                color = l.getString("color")
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return result
    }

    /**
     * Each requested widget id is rebuilt in full; nothing is carried over from an earlier update.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Chooses between the holiday branch and the normal branch. A failure to parse the JSON or to
     * read semesterEnded as a boolean is logged and falls through to the normal display, so a
     * corrupt store still yields the timetable layout.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val sp: SharedPreferences = context.getSharedPreferences("LessonSchedule_prefs", Context.MODE_PRIVATE)
        val json = sp.getString("widget_LessonSchedule", "{}") ?: "{}"
        try {
            val obj = JSONObject(json)
            if (obj.has("semesterEnded") && obj.getBoolean("semesterEnded")) {
                // 放假，显示空白布局
                val now = Calendar.getInstance()
                val hour = now.get(Calendar.HOUR_OF_DAY)
                // The holiday layouts swap at noon the other way round from the normal ones:
                // table3 before 12:00 and table4 from 12:00.
                val layoutId = if (hour >= 12) R.layout.layout_widget_lessons_table4 else R.layout.layout_widget_lessons_table3
                val views = RemoteViews(context.packageName, layoutId)
                // 添加点击事件,点击跳转到应用
                try {
                    val packageManager = context.packageManager
                    val launchIntent = packageManager.getLaunchIntentForPackage("net.veldanor.hustapp")
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        // Request code 999 here and 998 in the normal branch keep the two
                        // whole-widget intents apart; with FLAG_UPDATE_CURRENT, a matching code
                        // and equal intent would reuse and refresh a single PendingIntent.
                        val pendingIntent = PendingIntent.getActivity(
                            context, 999, launchIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        views.setOnClickPendingIntent(R.id.lessons_table, pendingIntent)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                appWidgetManager.updateAppWidget(appWidgetId, views)
                // Returning here skips the whole timetable build.
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // 正常显示逻辑
        val calendar = Calendar.getInstance()
        // DAY_OF_WEEK uses Calendar constants, where Sunday is 1. This differs from the 1 = Monday
        // numbering of lesson dayOfWeek handled by getContainerIdForWeekday.
        val today = calendar.get(Calendar.DAY_OF_WEEK)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        // Before noon table1 is used and from noon table2, the same split that setTimeColumn and
        // loadAndDisplayLessons use for periods.
        val layoutId = if (hour < 12) R.layout.layout_widget_lessons_table1 else R.layout.layout_widget_lessons_table2
        val views = RemoteViews(context.packageName, layoutId)
        val weekNumber = getCurrentWeekNumber(context)
        // getCurrentWeekNumber yields 1 when nothing is stored, so the not-started label appears
        // only for a stored value of 0 or below.
        if (weekNumber > 0) {
            views.setTextViewText(R.id.week, "第" + weekNumber + "周")
        } else {
            views.setTextViewText(R.id.week, "未开学")
        }
        views.setTextViewText(R.id.week_day, getWeekday(today))
        // Calendar.MONTH is zero-based, so January is shown as 1月.
        views.setTextViewText(R.id.month, (calendar.get(Calendar.MONTH) + 1).toString() + "月")
        // 显示日期并高亮当前日期
        setWeekDatesWithHighlight(views, calendar)
        // 设置左侧时间
        setTimeColumn(context, views)
        loadAndDisplayLessons(context, views, weekNumber)
        // 添加点击事件,点击跳转到应用
        try {
            val packageManager = context.packageManager
            val launchIntent = packageManager.getLaunchIntentForPackage("net.veldanor.hustapp")
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                val pendingIntent = PendingIntent.getActivity(
                    context, 998, launchIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                views.setOnClickPendingIntent(R.id.lessons_table, pendingIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Fills each weekday column that has lessons with eight cells for the current half-day.
     * Columns of weekdays without lessons are neither cleared nor filled here.
     */
    private fun loadAndDisplayLessons(context: Context, views: RemoteViews, weekNumber: Int) { 
        val lessons = readLessonsFromSharedPreferences(context)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        
        // 按星期几分组课程
        val lessonsByWeekday = lessons.groupBy { it.dayOfWeek }
        
        // 为每天显示课程
        lessonsByWeekday.forEach { (weekday, dayLessonsList) ->
            val containerId = getContainerIdForWeekday(weekday)
            
            // 清空原有内容
            views.removeAllViews(containerId)
            
            // 按照当前时间决定显示上半部分还是下半部分
            val now = Calendar.getInstance()
            val isAM = now.get(Calendar.HOUR_OF_DAY) < 12
            // 过滤课程并调整节数
            val filteredList = if (isAM) {
                dayLessonsList.filter { it.startPeriod in 1..8 }
                    .map { it.copy(endPeriod = it.endPeriod.coerceAtMost(8)) }
            } else {
                dayLessonsList.filter { it.endPeriod in 5..12 }
                    .map { it.copy(startPeriod = it.startPeriod.coerceAtLeast(5) - 4, endPeriod = it.endPeriod.coerceAtMost(12) - 4) }
            }
            // 按开始节次排序
            val sortedList = filteredList.sortedBy { it.startPeriod }

            // lastEndPeriod is the last row already filled. A lesson starting at row 4 after one
            // ending at row 2 gets a gap of 4-2-1 = 1 empty cell. Overlapping lessons give a zero
            // or negative gap, for which repeat adds nothing.
            var lastEndPeriod = 0
            for (lesson in sortedList) {
                val gap = lesson.startPeriod - lastEndPeriod - 1
                repeat(gap) {
                    addEmptyBlock(context, views, containerId)
                }
                addLessonBlock(context, views, containerId, lesson)
                lastEndPeriod = lesson.endPeriod
            }
            // 填充剩余的空节
            val maxShow = 8 // 固定8格
            // After the caps above, lastEndPeriod is at most 8. A last lesson ending at row 6
            // leaves 8-6 = 2 empty cells, and an empty day never reaches this loop.
            repeat(maxShow - lastEndPeriod) {
                addEmptyBlock(context, views, containerId)
            }
        }
        
    }

    /**
     * Appends one block whose layout spans the lesson's row count, followed by a block_00 spacer,
     * which is the same pair of children that addEmptyBlock appends for a single row.
     */
    private fun addLessonBlock(
        context: Context,
        views: RemoteViews,
        containerId: Int,
        lesson: WidgetLesson
    ) {
        // A duration outside 1..8, such as an end before the start, falls back to
        // layout_lesson_block_0, the layout that addEmptyBlock uses for an empty cell.
        val duration = lesson.endPeriod - lesson.startPeriod + 1

        // 根据课程时长选择对应的布局
        val layoutId = when (duration) {
            1 -> R.layout.layout_lesson_block_1
            2 -> R.layout.layout_lesson_block_2
            3 -> R.layout.layout_lesson_block_3
            4 -> R.layout.layout_lesson_block_4
            5 -> R.layout.layout_lesson_block_5
            6 -> R.layout.layout_lesson_block_6
            7 -> R.layout.layout_lesson_block_7
            8 -> R.layout.layout_lesson_block_8
            else -> R.layout.layout_lesson_block_0
        }

        val lessonView = RemoteViews(context.packageName, layoutId)

        // 设置课程信息
        lessonView.setTextViewText(R.id.lesson_title, lesson.name)
        lessonView.setTextViewText(R.id.lesson_location, lesson.location)
        // The stored color string is matched exactly, case included, against a fixed list of 32
        // values. Any other string gets lesson_block_1.
        val backgroundDrawable = when (lesson.color) {
            "#FF9292" -> R.drawable.lesson_block_1
            "#9F92FF" -> R.drawable.lesson_block_2
            "#79E2B2" -> R.drawable.lesson_block_3
            "#F1AE58" -> R.drawable.lesson_block_4
            "#69B6F5" -> R.drawable.lesson_block_5
            "#D573E2" -> R.drawable.lesson_block_6
            "#208D99" -> R.drawable.lesson_block_7
            "#98E180" -> R.drawable.lesson_block_8
            "#AC4E4E" -> R.drawable.lesson_block_9
            "#7D524F" -> R.drawable.lesson_block_10
            "#945626" -> R.drawable.lesson_block_11
            "#E6D537" -> R.drawable.lesson_block_12
            "#98C253" -> R.drawable.lesson_block_13
            "#69A87B" -> R.drawable.lesson_block_14
            "#5B9367" -> R.drawable.lesson_block_15
            "#467A5D" -> R.drawable.lesson_block_16
            "#37679E" -> R.drawable.lesson_block_17
            "#555DC8" -> R.drawable.lesson_block_18
            "#666AA4" -> R.drawable.lesson_block_19
            "#9162CC" -> R.drawable.lesson_block_20
            "#EC60A6" -> R.drawable.lesson_block_21
            "#E0585A" -> R.drawable.lesson_block_22
            "#F78E5E" -> R.drawable.lesson_block_23
            "#A49C68" -> R.drawable.lesson_block_24
            "#3FBA95" -> R.drawable.lesson_block_25
            "#5FCBCD" -> R.drawable.lesson_block_26
            "#4AA3D4" -> R.drawable.lesson_block_27
            "#615AAA" -> R.drawable.lesson_block_28
            "#772EBB" -> R.drawable.lesson_block_29
            "#B75E8D" -> R.drawable.lesson_block_30
            "#F23D83" -> R.drawable.lesson_block_31
            "#FF8B32" -> R.drawable.lesson_block_32
            else -> R.drawable.lesson_block_1
        }
        // setInt calls the named method on the target view, so block_background must be a view
        // that has setImageResource.
        lessonView.setInt(R.id.block_background, "setImageResource", backgroundDrawable)
        // 添加点击事件，点击课程块跳转到应用
        try {
            val packageManager = context.packageManager
            val launchIntent = packageManager.getLaunchIntentForPackage("net.veldanor.hustapp")
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // The request code is the current time in milliseconds cut to Int, so blocks built
                // in different milliseconds get separate PendingIntents.
                val pendingIntent = PendingIntent.getActivity(
                    context, 
                    System.currentTimeMillis().toInt(),
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                lessonView.setOnClickPendingIntent(R.id.layout_lesson_block, pendingIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 添加到容器
        views.addView(containerId, lessonView)
        // Every lesson block is followed by this spacer view in the same container.
        val emptyView = RemoteViews(context.packageName, R.layout.layout_lesson_block_00)
        views.addView(containerId, emptyView)
    }

    /**
     * Appends one empty grid cell that also opens the app, plus the same block_00 spacer that
     * follows a lesson block, so each cell adds two child views either way.
     */
    private fun addEmptyBlock(context: Context, views: RemoteViews, containerId: Int) {
        // 创建空项
        val emptyView = RemoteViews(context.packageName, R.layout.layout_lesson_block_0)

        // 添加点击事件，点击空白处跳转到应用
        try {
            val packageManager = context.packageManager
            val launchIntent = packageManager.getLaunchIntentForPackage("net.veldanor.hustapp")
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                val pendingIntent = PendingIntent.getActivity(
                    context, 
                    System.currentTimeMillis().toInt(),
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                emptyView.setOnClickPendingIntent(R.id.layout_lesson_block, pendingIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // 添加到容器
        views.addView(containerId, emptyView)
        val emptyView00 = RemoteViews(context.packageName, R.layout.layout_lesson_block_00)
        views.addView(containerId, emptyView00)
    }


    /**
     * Labels the seven date views with the Monday-to-Sunday dates of the week that contains
     * calendar. It then resets all seven to the plain style and highlights today.
     */
    private fun setWeekDatesWithHighlight(views: RemoteViews, calendar: Calendar) {
        val currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
        val mondayCalendar = calendar.clone() as Calendar
        // Offset to Monday: Wednesday (4) gives -(4-2) = -2. Sunday counts as the last day of the
        // week, so it steps back 6 rather than forward 1.
        val offset = if (currentDayOfWeek == Calendar.SUNDAY) -6 else -(currentDayOfWeek - Calendar.MONDAY)
        // Adding to DAY_OF_WEEK moves the date by whole days. The work is done on a clone, so the
        // caller's calendar is not shifted.
        mondayCalendar.add(Calendar.DAY_OF_WEEK, offset)
        val sdf = SimpleDateFormat("MM-dd", Locale.getDefault())
        val dateViewIds = intArrayOf(
            R.id.monday_date,
            R.id.tuesday_date,
            R.id.wednesday_date,
            R.id.thursday_date,
            R.id.friday_date,
            R.id.saturday_date,
            R.id.sunday_date
        )
        for (i in dateViewIds.indices) {
            val dayCalendar = mondayCalendar.clone() as Calendar
            dayCalendar.add(Calendar.DAY_OF_WEEK, i)
            val dateStr = sdf.format(dayCalendar.time)
            views.setTextViewText(dateViewIds[i], dateStr)
        }
        // 先清除所有
        for (id in dateViewIds) {
            views.setInt(id, "setBackgroundResource", 0)
        }
        for (id in dateViewIds) {
            views.setInt(id, "setTextColor", Color.parseColor("#222222"))
        }
        // 高亮当前日期
        val highlightId = when (currentDayOfWeek) {
            Calendar.MONDAY -> R.id.monday_date
            Calendar.TUESDAY -> R.id.tuesday_date
            Calendar.WEDNESDAY -> R.id.wednesday_date
            Calendar.THURSDAY -> R.id.thursday_date
            Calendar.FRIDAY -> R.id.friday_date
            Calendar.SATURDAY -> R.id.saturday_date
            Calendar.SUNDAY -> R.id.sunday_date
            else -> null
        }
        if (highlightId != null) {
            views.setInt(highlightId, "setBackgroundResource", R.drawable.current_date_bg)
            views.setInt(highlightId, "setTextColor", Color.parseColor("#FFFFFF"))
        }
    }

    /**
     * Reads currentWeekNumber from the stored JSON. A missing key, missing JSON or parse error
     * gives 1. readLessonsFromSharedPreferences uses this value to pick the week to show.
     */
    private fun getCurrentWeekNumber(context: Context): Int {
        try {
            // 从 LessonSchedule_prefs 读取
            val sp = context.getSharedPreferences("LessonSchedule_prefs", Context.MODE_PRIVATE)
            val json = sp.getString("widget_LessonSchedule", null)
            if (json != null) {
                val obj = JSONObject(json)
                if (obj.has("currentWeekNumber")) {
                    return obj.getInt("currentWeekNumber")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 1
    }

    /**
     * Writes the start and end times into the rows of the visible half. The twelve-period default
     * table is used only when no periods list could be read.
     */
    private fun setTimeColumn(context: Context, views: RemoteViews) {
        // 只覆盖上午或下午
        val defaultPeriods = listOf(
            mapOf("period" to 1, "startTime" to "08:00", "endTime" to "08:45"),
            mapOf("period" to 2, "startTime" to "08:55", "endTime" to "09:40"),
            mapOf("period" to 3, "startTime" to "10:10", "endTime" to "10:55"),
            mapOf("period" to 4, "startTime" to "11:05", "endTime" to "11:50"),
            mapOf("period" to 5, "startTime" to "14:30", "endTime" to "15:15"),
            mapOf("period" to 6, "startTime" to "15:20", "endTime" to "16:05"),
            mapOf("period" to 7, "startTime" to "16:25", "endTime" to "17:10"),
            mapOf("period" to 8, "startTime" to "17:15", "endTime" to "18:00"),
            mapOf("period" to 9, "startTime" to "19:00", "endTime" to "19:45"),
            mapOf("period" to 10, "startTime" to "19:50", "endTime" to "20:35"),
            mapOf("period" to 11, "startTime" to "20:45", "endTime" to "21:30"),
            mapOf("period" to 12, "startTime" to "21:35", "endTime" to "22:20")
        )
        // An empty stored periods array is not null, so it replaces the defaults and no times are
        // written.
        val periods = readPeriodsFromSharedPreferences(context) ?: defaultPeriods
        // Before noon periods 1-8 are written and from noon periods 5-12, the same split used for
        // the lesson rows.
        val filteredPeriods = if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12) {
            periods.filter { it["period"] as Int in 1..8 }
        } else {
            periods.filter { it["period"] as Int in 5..12 }
        }
        for (p in filteredPeriods) {
            val period = p["period"] as Int
            // A period number outside 1..12 maps to the start1 view.
            val startId = getTimeStartId(period)
            val endId = getTimeEndId(period)
            views.setTextViewText(startId, p["startTime"] as String)
            views.setTextViewText(endId, p["endTime"] as String)
        }
    }

    /**
     * Returns null when there is no periods key, or when any entry lacks period, startTime or
     * endTime or has a period that cannot be read as an int. One bad entry therefore discards the
     * whole list and the defaults apply.
     */
    private fun readPeriodsFromSharedPreferences(context: Context): List<Map<String, Any>>? {
        return try {
            val sp: SharedPreferences = context.getSharedPreferences("LessonSchedule_prefs", Context.MODE_PRIVATE)
            val json = sp.getString("widget_LessonSchedule", "{}") ?: "{}"
            val obj = JSONObject(json)
            if (!obj.has("periods")) return null
            val periods = obj.getJSONArray("periods")
            val list = mutableListOf<Map<String, Any>>()
            for (i in 0 until periods.length()) {
                val p = periods.getJSONObject(i)
                list.add(
                    mapOf(
                        "period" to p.getInt("period"),
                        "startTime" to p.getString("startTime"),
                        "endTime" to p.getString("endTime")
                    )
                )
            }
            list
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Maps a period number 1..12 to the view id of its start-time label.
     */
    private fun getTimeStartId(period: Int): Int {
        return when (period) {
            1 -> R.id.start1
            2 -> R.id.start2
            3 -> R.id.start3
            4 -> R.id.start4
            5 -> R.id.start5
            6 -> R.id.start6
            7 -> R.id.start7
            8 -> R.id.start8
            9 -> R.id.start9
            10 -> R.id.start10
            11 -> R.id.start11
            12 -> R.id.start12
            else -> R.id.start1
        }
    }

    /**
     * Maps a period number 1..12 to the view id of its end-time label.
     */
    private fun getTimeEndId(period: Int): Int {
        return when (period) {
            1 -> R.id.end1
            2 -> R.id.end2
            3 -> R.id.end3
            4 -> R.id.end4
            5 -> R.id.end5
            6 -> R.id.end6
            7 -> R.id.end7
            8 -> R.id.end8
            9 -> R.id.end9
            10 -> R.id.end10
            11 -> R.id.end11
            12 -> R.id.end12
            else -> R.id.start1
        }
    }


    /**
     * Lesson dayOfWeek runs from 1 = Monday to 7 = Sunday; any other value lands in the Monday
     * column.
     */
    private fun getContainerIdForWeekday(weekday: Int): Int {
        return when (weekday) {
            1 -> R.id.monday_lessons
            2 -> R.id.tuesday_lessons
            3 -> R.id.wednesday_lessons
            4 -> R.id.thursday_lessons
            5 -> R.id.friday_lessons
            6 -> R.id.saturday_lessons
            7 -> R.id.sunday_lessons
            else -> R.id.monday_lessons
        }
    }

    /**
     * Takes a Calendar DAY_OF_WEEK value and returns its Chinese short weekday name; an unknown
     * value gives the Monday label.
     */
    private fun getWeekday(dayOfWeek: Int): String {
        return when (dayOfWeek) {
            Calendar.MONDAY -> "周一"
            Calendar.TUESDAY -> "周二"
            Calendar.WEDNESDAY -> "周三"
            Calendar.THURSDAY -> "周四"
            Calendar.FRIDAY -> "周五"
            Calendar.SATURDAY -> "周六"
            Calendar.SUNDAY -> "周日"
            else -> "周一"
        }
    }
}

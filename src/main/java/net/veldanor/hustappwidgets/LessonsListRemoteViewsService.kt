/*
 * Renders a weekly timetable as a collection widget whose single item is the whole grid.
 * onDataSetChanged loads the requested week's lessons from the stored schedule JSON into the
 * factory's lessons array, and skips the reload when neither the schedule signature nor the week
 * changed. getViewAt then builds one layout: it writes period times, sets the current-period
 * highlight, fills seven day columns with lesson and spacer rows over 12 periods, and attaches a
 * launch fill-in intent. lessons, cachedSignature and cachedWeekNumber are shared between these
 * calls, so getViewAt shows nothing until onDataSetChanged has loaded a week.
 */
package net.veldanor.hustappwidgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import org.json.JSONObject
import widgetupdate.WidgetUpdater
import yi.Lesson
import yi.LessonSlot
import yi.PeriodTime
import yi.R
import yi.ScheduleRepository
import yi.TimeUtils

class LessonsListRemoteViewsService : RemoteViewsService() {
    /**
     * A new factory is created for each bound intent, and it keeps that intent to read its
     * week_number extra.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = LessonsRemoteViewsFactory(applicationContext, intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the widget-update action triggers WidgetUpdater.prepare; every other start is
        // passed straight to the superclass.
        if (intent?.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            WidgetUpdater.prepare(this)
        }
        return super.onStartCommand(intent, flags, startId)
    }
    inner class LessonsRemoteViewsFactory(
        private val appContext: Context,
        private val launchIntent: Intent,
    ) : RemoteViewsFactory {
        /**
         * All lessons of the cached week across all days; replaced only when onDataSetChanged
         * reloads.
         */
        private var lessons: Array<Lesson> = arrayOf()
        private var cachedSignature = ""
        /**
         * Also gates the highlight in fillPeriodTimes; because that check requires a stored week
         * above 0, the initial -1 never enables it.
         */
        private var cachedWeekNumber = -1

        /**
         * Merges overlapping lessons into slots, then walks periods 1..12 and pads gaps with empty
         * rows. Example: lessons 1-2, 2-3 and 5-6 give slots 1-2 (badge +1) and 5-6, which render
         * as row 1-2, empty 3, empty 4, row 5-6, then six empty rows for 7..12.
         */
        private fun addLessonsForDay(views: RemoteViews, dayLessons: List<Lesson>, dayColumn: Int) {
            val dayColumnId = getDayHeaderViewId(dayColumn)
            views.removeAllViews(dayColumnId) // 清除当前天列的所有子视图

            // Start-then-end order matters: overlap checks only look back at earlier slots, and
            // the padding loop below assumes slots arrive in ascending start order.
            val sortedLessons = dayLessons.sortedWith(compareBy<Lesson> { it.startPeriod }.thenBy { it.endPeriod })
            val assignedLessons = mutableListOf<LessonSlot>()

            sortedLessons.forEach { lesson ->
                val startPeriod = lesson.startPeriod
                val endPeriod = lesson.endPeriod


                // Inclusive ranges intersect unless one starts after the other ends. Only each
                // slot's first lesson is compared, so if slot 1-2 has absorbed 2-4, a later 3-5
                // still opens its own slot.
                val overlappingIndex = assignedLessons.indexOfFirst { frame ->
                    !(startPeriod > frame.lesson.endPeriod || endPeriod < frame.lesson.startPeriod)
                }

                if (overlappingIndex == -1) {
                    assignedLessons.add(LessonSlot(lesson))
                } else {
                    val existing = assignedLessons[overlappingIndex]
                    // The absorbed lesson is not drawn; it only raises the badge count on the
                    // slot's lesson.
                    existing.overlapCount += 1
                }
            }
            // Matches the 12 entries in the period and time label lists.
            val totalPeriods = 12
            // Holds the last period already covered; 0 means nothing is placed yet.
            var currentPeriod = 0

            assignedLessons.forEach { slot ->
                val startPeriod = slot.lesson.startPeriod
                val endPeriod = slot.lesson.endPeriod
                // Moves to the first uncovered period, so only the periods strictly between the
                // previous slot and this one are padded.
                currentPeriod++
                if (startPeriod > currentPeriod) {
                    (currentPeriod until startPeriod).forEach { _ ->
                        addEmptyRow(views, dayColumnId)
                    }
                }

                addLessonRow(views, dayColumnId, slot.lesson, slot.overlapCount)
                currentPeriod = endPeriod

            }
            // Pads through period 12; a lesson ending at 12 or later adds no trailing rows.
            if (currentPeriod < totalPeriods) {
                ((currentPeriod + 1)..totalPeriods).forEach { _ ->
                    addEmptyRow(views, dayColumnId)
                }
            }
        }
        private fun addLessonRow(views: RemoteViews, dayColumnId: Int, lesson: Lesson, overlapCount: Int) {
            // Inclusive span, so periods 3-5 give 3 and select lessonSpan3; spans outside 1..8
            // fall back to lessonSpacerTop.
            val duration = (lesson.endPeriod - lesson.startPeriod) + 1
            val layoutId = LESSON_SPAN_LAYOUTS[duration] ?: R.layout.lessonSpacerTop
            val remoteViews = RemoteViews(appContext.packageName, layoutId)

            // 设置课程名称
            remoteViews.setTextViewText(R.id.lessonName, lesson.name)

            // 设置开始时间
            remoteViews.setTextViewText(R.id.lessonTime, TimeUtils.formatTime(lesson.startTime))

            // 添加重叠课程数量徽标
            if (overlapCount > 0) {
                val overlapViews = RemoteViews(appContext.packageName, R.layout.lessonCountBadge)
                // An overlapCount of 2 shows "+2".
                overlapViews.setTextViewText(R.id.lessonCountText, "+${overlapCount}")
                remoteViews.addView(R.id.lessonBadgeContainer, overlapViews)
            }

            // 设置背景颜色
            try {
                // parseColor throws on a malformed string; the catch falls back to the same colour
                // that loadLessonsForWeek uses as its JSON default.
                val color = Color.parseColor(lesson.color)
                tintBackground( appContext, remoteViews, color)
            } catch (e: Exception) {
                val lessonColor = Color.parseColor("#FF9292")
                tintBackground( appContext, remoteViews, lessonColor)
            }
            views.addView(dayColumnId, remoteViews)
            // Each lesson row is followed by a bottom spacer, the same top/bottom pairing that
            // addEmptyRow emits for an empty period.
            views.addView(dayColumnId, RemoteViews(appContext.packageName, R.layout.lessonSpacerBottom))

        }
        /**
         * Hides all 24 labels and noLessonsView, then shows at most one. Example with period 1 at
         * 480-525 and period 2 at 535-580 minutes: 540 shows periodLabel2, 530 shows timeLabel1
         * (period 1 finished), and 400 shows noLessonsView.
         */
        private fun updateCurrentPeriodHighlight(views: RemoteViews, periodTimes: List<PeriodTime>, minutes: Int, showHighlight: Boolean) {
            (PERIOD_LABEL_IDS + TIME_LABEL_IDS + R.id.noLessonsView).forEach { viewId ->
                views.setViewVisibility(viewId, View.INVISIBLE)
            }

            if (!showHighlight) {
                // With the highlight off, noLessonsView stays hidden as well.
                return
            }

            // (period, startMinutes, endMinutes)
            val validPeriodRanges = periodTimes.mapNotNull { period ->
                val startMinutes = TimeUtils.parseMinutes(period.startTime) ?: return@mapNotNull null
                val endMinutes = TimeUtils.parseMinutes(period.endTime) ?: return@mapNotNull null
                // Accepts periods 1..12 only, so first - 1 below is always a valid index into the
                // 12-entry label lists; ranges that are empty or reversed are dropped.
                if (period.period !in 1..12 || startMinutes !in 0..(1440 - 1) || endMinutes !in 0..(1440 - 1) || endMinutes <= startMinutes) {
                    return@mapNotNull null
                }
                Triple(period.period, startMinutes, endMinutes)
            }.sortedBy { it.second }

            if (validPeriodRanges.isEmpty()) {
                return
            }

            // 确定应当显示的标签
            val ongoingPeriod = validPeriodRanges.firstOrNull { minutes in it.second until it.third }
            // Ranges are sorted by start, so this picks the latest-starting period whose end has
            // passed.
            val lastFinishedPeriod = validPeriodRanges.lastOrNull { minutes >= it.third }

            val targetViewId = when {
                ongoingPeriod != null -> PERIOD_LABEL_IDS[ongoingPeriod.first - 1]
                lastFinishedPeriod != null -> TIME_LABEL_IDS[lastFinishedPeriod.first - 1]
                else -> R.id.noLessonsView
            }

            views.setViewVisibility(targetViewId, View.VISIBLE)
        }

        /**
         * Falls back to the first column for any day outside 1..7; addLessonsForAllDays only
         * passes 1..7.
         */
        private fun getDayHeaderViewId(day: Int): Int {
            return when (day) {
                1 -> R.id.dayHeader1
                2 -> R.id.dayHeader2
                3 -> R.id.dayHeader3
                4 -> R.id.dayHeader4
                5 -> R.id.dayHeader5
                6 -> R.id.dayHeader6
                7 -> R.id.dayHeader7
                else -> R.id.dayHeader1
            }
        }
        /**
         * One top/bottom spacer pair stands for one empty period.
         */
        private fun addEmptyRow(views: RemoteViews, dayColumn: Int) {
            views.addView(dayColumn, RemoteViews(appContext.packageName, R.layout.lessonSpacerTop))
            views.addView(dayColumn, RemoteViews(appContext.packageName, R.layout.lessonSpacerBottom))
        }
        private fun fillPeriodTimes(views: RemoteViews) {
            val periodTimes = ScheduleRepository.loadPeriodTimes(appContext)
            val storedWeekNumber = ScheduleRepository.storedWeekNumber(appContext)
            // The highlight appears only on the small widget, and only when the week this factory
            // loaded equals the stored week number, which must be positive.
            val showCurrentPeriodHighlight = storedWeekNumber > 0 && !ScheduleRepository.isLargeWidget(appContext) && cachedWeekNumber == storedWeekNumber
            val minutes = TimeUtils.minutesOfDay()
            periodTimes.forEach { period ->
                val periodLabelId = getPeriodNumberViewId(period.period)
                // A period outside 1..12 maps to the first labels and overwrites what period 1
                // wrote there.
                val timeLabelId = getPeriodTimeViewId(period.period)
                // The start time goes into the periodNumber view and the end time into the
                // periodTime view.
                views.setTextViewText(periodLabelId, period.startTime)
                views.setTextViewText(timeLabelId, period.endTime)
            }
            updateCurrentPeriodHighlight(views, periodTimes, minutes, showCurrentPeriodHighlight)

        }

        private fun getPeriodTimeViewId(period: Int): Int {
            return when (period) {
                1 -> R.id.periodTime1
                2 -> R.id.periodTime2
                3 -> R.id.periodTime3
                4 -> R.id.periodTime4
                5 -> R.id.periodTime5
                6 -> R.id.periodTime6
                7 -> R.id.periodTime7
                8 -> R.id.periodTime8
                9 -> R.id.periodTime9
                10 -> R.id.periodTime10
                11 -> R.id.periodTime11
                12 -> R.id.periodTime12
                else -> R.id.periodTime1
            }
        }

        private fun getPeriodNumberViewId(period: Int): Int {
            return when (period) {
                1 -> R.id.periodNumber1
                2 -> R.id.periodNumber2
                3 -> R.id.periodNumber3
                4 -> R.id.periodNumber4
                5 -> R.id.periodNumber5
                6 -> R.id.periodNumber6
                7 -> R.id.periodNumber7
                8 -> R.id.periodNumber8
                9 -> R.id.periodNumber9
                10 -> R.id.periodNumber10
                11 -> R.id.periodNumber11
                12 -> R.id.periodNumber12
                else -> R.id.periodNumber1
            }
        }

        /**
         * Uses the first week whose weekNumber matches; a missing "weeks" key or no match yields
         * an empty array. A malformed week or day (for example a missing date) aborts the whole
         * load through the outer catch, while a bad lesson is skipped alone.
         */
        private fun loadLessonsForWeek(context: Context, weekNumber: Int): Array<Lesson> {
            return try {
                val schedule = ScheduleRepository.loadScheduleJson(context)
                var weekObject: JSONObject? = null
                if (schedule.has("weeks")) {
                    val weeks = schedule.getJSONArray("weeks")
                    for (weekIndex in 0 until weeks.length()) {
                        val week = weeks.getJSONObject(weekIndex)
                        if (week.getInt("weekNumber") == weekNumber) {
                            weekObject = week
                            break
                        }
                    }
                }
                val result = ArrayList<Lesson>()
                if (weekObject != null) {
                    val days = weekObject.getJSONArray("days")
                    for (dayIndex in 0 until days.length()) {
                        val day = days.getJSONObject(dayIndex)
                        val date = day.getString("date")
                        val dayOfWeek = day.getInt("dayOfWeek")
                        val dayLessons = day.getJSONArray("lessons")
                        for (lessonIndex in 0 until dayLessons.length()) {
                            val lessonObject = dayLessons.getJSONObject(lessonIndex)
                            // 单节课程解析失败时跳过该课程
                            try {
                                result.add(
                                    Lesson(
                                        date,
                                        lessonObject.getString("startTime"),
                                        lessonObject.getString("endTime"),
                                        lessonObject.getString("name"),
                                        lessonObject.optString("teacher", ""),
                                        lessonObject.optString("location", ""),
                                        lessonObject.getInt("startPeriod"),
                                        lessonObject.getInt("endPeriod"),
                                        dayOfWeek,
                                        lessonObject.optString("color", "#FF9292"),
                                    )
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
                result.toTypedArray()
            } catch (e: Exception) {
                e.printStackTrace()
                arrayOf()
            }
        }

        private fun addLessonsForAllDays(views: RemoteViews) {
            (1..7).forEach { day ->
                val dayLessons = lessons.filter { it.dayOfWeek == day }.sortedBy { it.startPeriod }
                addLessonsForDay(views, dayLessons, day)
            }
        }
        override fun onCreate() = Unit

        override fun onDataSetChanged() {
            // Falls back to week 1 when the launch intent carries no week_number.
            val weekNumber = launchIntent.getIntExtra("week_number", 1)
            val signature = ScheduleRepository.scheduleSignature(appContext)
            // The reload is skipped only when both the schedule signature and the week match the
            // cached values.
            if (signature == cachedSignature && weekNumber == cachedWeekNumber) {
                return
            }
            cachedSignature = signature
            cachedWeekNumber = weekNumber
            lessons = loadLessonsForWeek(appContext, weekNumber)
        }

        override fun onDestroy() = Unit

        /**
         * The whole week is a single list item.
         */
        override fun getCount(): Int = 1

        override fun getViewAt(position: Int): RemoteViews? {
            if (position >= count) {
                return null
            }

            // The size is checked on every render, so the layout follows the current isLargeWidget
            // value.
            val widgetViewId = if (ScheduleRepository.isLargeWidget(appContext)) R.layout.widgetLarge else R.layout.widgetSmall
            return RemoteViews(appContext.packageName, widgetViewId).apply {
                fillPeriodTimes(this)
                addLessonsForAllDays(this)

                // A fill-in intent takes effect only when merged with a PendingIntent template set
                // on the collection view.
                val fillIntent = Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    component = ComponentName(
                        "net.veldanor.hustapp",
                        "net.veldanor.hustapp.MainActivity",
                    )
                }
                setOnClickFillInIntent(R.id.widgetRoot, fillIntent)
            }
        }

        override fun getLoadingView(): RemoteViews? = null
        /**
         * Two types, because getViewAt can return either widgetLarge or widgetSmall.
         */
        override fun getViewTypeCount(): Int = 2
        override fun getItemId(position: Int): Long = position.toLong()
        /**
         * The only item always has id 0.
         */
        override fun hasStableIds(): Boolean = true
        /**
         * Sets the tint drawable on lessonBackground, then applies the colour by calling
         * ImageView.setColorFilter(int) on it.
         */
        fun tintBackground(context: Context, remoteViews: RemoteViews, tintColor: Int) {
            remoteViews.setImageViewResource(R.id.lessonBackground, R.drawable.lessonTint)
            remoteViews.setInt(R.id.lessonBackground, "setColorFilter", tintColor)
        }
    }
    companion object {
        /**
         * Indexed by period - 1, both here and in TIME_LABEL_IDS.
         */
        private val PERIOD_LABEL_IDS = listOf(
            R.id.periodLabel1,
            R.id.periodLabel2,
            R.id.periodLabel3,
            R.id.periodLabel4,
            R.id.periodLabel5,
            R.id.periodLabel6,
            R.id.periodLabel7,
            R.id.periodLabel8,
            R.id.periodLabel9,
            R.id.periodLabel10,
            R.id.periodLabel11,
            R.id.periodLabel12,
        )

        private val TIME_LABEL_IDS = listOf(
            R.id.timeLabel1,
            R.id.timeLabel2,
            R.id.timeLabel3,
            R.id.timeLabel4,
            R.id.timeLabel5,
            R.id.timeLabel6,
            R.id.timeLabel7,
            R.id.timeLabel8,
            R.id.timeLabel9,
            R.id.timeLabel10,
            R.id.timeLabel11,
            R.id.timeLabel12,
        )
        /**
         * Keyed by span length in periods; a length that is missing here falls back to
         * lessonSpacerTop in addLessonRow.
         */
        private val LESSON_SPAN_LAYOUTS = mapOf(
            1 to R.layout.lessonSpan1,
            2 to R.layout.lessonSpan2,
            3 to R.layout.lessonSpan3,
            4 to R.layout.lessonSpan4,
            5 to R.layout.lessonSpan5,
            6 to R.layout.lessonSpan6,
            7 to R.layout.lessonSpan7,
            8 to R.layout.lessonSpan8,
        )
    }
}

/*
 * Robolectric tests that place each home-screen widget (lessons table, lesson overview, lessons
 * card, schedules card) with a launcher inherited from WidgetTestBase, store JSON for it, and
 * check the inflated views. Each test calls store first, then the provider helper; each helper
 * call places the widget again, so it renders whatever was stored last. Lesson and schedule times
 * are built as offsets from now(), so the running, next and finished cases hold whatever hour the
 * test runs at. pinHour(14) moves the test into the afternoon, which switches the table to its
 * afternoon layouts.
 */
package net.veldanor.hustappwidgets

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WidgetsTest : WidgetTestBase() {
    /**
     * The table widget starts from the first table layout; the asserted sourceLayoutResId shows
     * which layout the provider actually chose.
     */
    private fun table() = launcher.getViewFor(place(LessonsTableWidgetProvider::class.java, R.layout.layout_widget_lessons_table1))
    private fun overview() = launcher.getViewFor(place(LessonOverviewWidgetProvider::class.java, R.layout.m))
    private fun card() = launcher.getViewFor(place(LessonsCardWidgetProvider::class.java, R.layout.l))
    private fun schedulesCard() = launcher.getViewFor(place(SchedulesCardWidgetProvider::class.java, R.layout.schedules_card_empty))
    /**
     * Works only where the provider set a plain colour as the view's background, since the cast to
     * ColorDrawable throws otherwise.
     */
    private fun barColor(view: View, id: Int) = (view.findViewById<View>(id)!!.background as ColorDrawable).color
    private fun column(view: View, id: Int) = view.findViewById<ViewGroup>(id)!!
    /**
     * Twelve periods whose times are "s1".."s12" and "e1".."e12", so each time label can be traced
     * back to the period that filled it.
     */
    private val periods = JSONArray((1..12).map { JSONObject().put("period", it).put("startTime", "s$it").put("endTime", "e$it") })

    @Test
    fun tableBeforeNoonShowsPeriodsOneToEightOfTheStoredWeek() {
        store(lessonJson(lesson("大学英语", 610, 710, startPeriod = 3, endPeriod = 4, dayOfWeek = 3, location = "西十二 N101"),
            lesson("电路", 900, 1000, startPeriod = 7, endPeriod = 10, dayOfWeek = 5, color = "#unknown"), periods = periods))
        val view = table()

        assertEquals(R.layout.layout_widget_lessons_table1, view.sourceLayoutResId)
        val calendar = Calendar.getInstance()
        assertEquals("第3周", view.text(R.id.week))
        // Calendar counts Sunday as 1 and Saturday as 7, and (day + 5) % 7 turns that into a
        // Monday-first index: Monday 2 gives 0, Sunday 1 gives 6.
        assertEquals("周一周二周三周四周五周六周日".chunked(2)[(calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7], view.text(R.id.week_day))
        assertEquals("${calendar.get(Calendar.MONTH) + 1}月", view.text(R.id.month))
        val dates = listOf(R.id.monday_date, R.id.tuesday_date, R.id.wednesday_date, R.id.thursday_date, R.id.friday_date,
            R.id.saturday_date, R.id.sunday_date).map { view.findViewById<TextView>(it)!! }
        val today = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
        // Stepping back by today's index lands on this week's Monday; on a Thursday (index 3) it
        // goes back three days.
        calendar.add(Calendar.DAY_OF_MONTH, -today)
        assertEquals(String.format("%02d-%02d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)), dates[0].text)
        // Only today's date label is white; the other six keep the dark text colour.
        dates.forEachIndexed { i, date -> assertEquals(if (i == today) Color.WHITE else Color.parseColor("#222222"), date.currentTextColor) }
        assertEquals("s1", view.text(R.id.start1))
        assertEquals("e8", view.text(R.id.end8))

        // Wednesday: two empty slots, the lesson two slots tall, four empty slots, each with its spacer.
        val wednesday = column(view, R.id.wednesday_lessons)
        // Two empty slots and their spacers take children 0 to 3, so the lesson block is child 4,
        // and its spacer plus four more slot-and-spacer pairs bring the count to 14.
        assertEquals(14, wednesday.childCount)
        val block = wednesday.getChildAt(4)
        // The weight equals the number of periods covered, so periods 3-4 give 2.
        assertEquals(2f, (block.layoutParams as LinearLayout.LayoutParams).weight)
        assertEquals("大学英语", block.text(R.id.lesson_title))
        assertEquals("西十二 N101", block.text(R.id.lesson_location))
        assertEquals(R.drawable.lesson_block_5, shadowOf(block.findViewById<ImageView>(R.id.block_background)!!.drawable).createdFromResId)
        // Friday: periods 7-10 are cut to 7-8; an unknown colour takes lesson_block_1.
        val friday = column(view, R.id.friday_lessons)
        // Six empty periods before period 7 take children 0 to 11, which puts the block at 12; its
        // spacer makes 14.
        assertEquals(14, friday.childCount)
        assertEquals(2f, (friday.getChildAt(12).layoutParams as LinearLayout.LayoutParams).weight)
        assertEquals(R.drawable.lesson_block_1, shadowOf(friday.getChildAt(12).findViewById<ImageView>(R.id.block_background)!!.drawable).createdFromResId)

        // With week 0 and no periods array, the week label reads as not started and start1 falls
        // back to a built-in time.
        store(lessonJson(week = 0))
        val notStarted = table()
        assertEquals("未开学", notStarted.text(R.id.week))
        assertEquals("08:00", notStarted.text(R.id.start1))
    }

    @Test
    fun tableAfterNoonShowsPeriodsFiveToTwelveWithLessonsShifted() {
        pinHour(14)
        store(lessonJson(lesson("数据结构", 840, 935, startPeriod = 5, endPeriod = 6, dayOfWeek = 2),
            lesson("高等数学", 480, 580, startPeriod = 1, endPeriod = 2, dayOfWeek = 4), periods = periods))
        val view = table()

        // An afternoon hour switches to the second table layout, which labels periods 5 to 12.
        assertEquals(R.layout.layout_widget_lessons_table2, view.sourceLayoutResId)
        assertEquals("s5", view.text(R.id.start5))
        assertEquals("e12", view.text(R.id.end12))
        val tuesday = column(view, R.id.tuesday_lessons)
        // Periods 5-6 are the first rows of the afternoon table, so the lesson is the column's
        // first child.
        assertEquals("数据结构", tuesday.getChildAt(0).text(R.id.lesson_title))
        assertEquals(2f, (tuesday.getChildAt(0).layoutParams as LinearLayout.LayoutParams).weight)
        // Thursday's morning lesson is left out: eight empty slots.
        assertEquals(16, column(view, R.id.thursday_lessons).childCount)
        assertEquals(null, column(view, R.id.thursday_lessons).findViewById<View>(R.id.lesson_title))
    }

    @Test
    fun tableShowsTheHolidayLayoutWhenTheSemesterEnded() {
        // The semesterEnded flag selects the holiday layouts: the third before noon and the fourth
        // after.
        store(JSONObject(lessonJson(lesson("高等数学", 480, 580))).put("semesterEnded", true).toString())
        assertEquals(R.layout.layout_widget_lessons_table3, table().sourceLayoutResId)
        pinHour(14)
        assertEquals(R.layout.layout_widget_lessons_table4, table().sourceLayoutResId)
    }

    @Test
    fun overviewShowsTheRunningOrNextLessonAndTheOneAfter() {
        val now = now()
        // The first lesson spans now, so it counts as running, and the next one starts 40 later.
        store(lessonJson(lesson("高等数学", now - 30, now + 30), lesson("大学英语", now + 40, now + 80),
            lesson("线性代数", now + 90, now + 120)))
        var view = overview()
        assertEquals(listOf("当前", "高等数学", "下节", "大学英语"), listOf(R.id.J, R.id.L, R.id.S, R.id.U).map { view.text(it) })
        assertEquals(listOf("王老师", "东九楼A101", hm(now - 30), hm(now + 30)), listOf(R.id.N, R.id.K, R.id.M, R.id.I).map { view.text(it) })

        // Stored out of order, with yesterday's lesson at the same time as today's, so the view is
        // right only if lessons are filtered by date and ordered by start time.
        store(lessonJson(lesson("大学英语", now + 40, now + 80), lesson("高等数学", now + 10, now + 30, teacher = " ", color = "#12"),
            lesson("昨天的课", now + 10, now + 30, date = date(-1))))
        view = overview()
        assertEquals(listOf("下节", "高等数学", "之后", "大学英语"), listOf(R.id.J, R.id.L, R.id.S, R.id.U).map { view.text(it) })
        // A teacher of only a space counts as blank.
        assertFalse(view.shown(R.id.N))
        assertTrue(view.shown(R.id.X))
        // The malformed colour "#12" must not stop the view from rendering; both bars still get
        // the colours asserted here.
        assertEquals(Color.parseColor("#FF9292"), barColor(view, R.id.H))
        assertEquals(Color.parseColor("#69B6F5"), barColor(view, R.id.P))

        // Only one lesson is left today, so one part is shown and the other hidden.
        store(lessonJson(lesson("高等数学", now + 10, now + 30)))
        view = overview()
        assertTrue(view.shown(R.id.Q))
        assertFalse(view.shown(R.id.V))

        // Every lesson of today has already ended.
        store(lessonJson(lesson("高等数学", now - 60, now - 1)))
        view = overview()
        assertTrue(view.shown(R.id.G))
        assertFalse(view.shown(R.id.O))
        // Text that is not JSON ends in the same view as having no lesson left.
        store("not json")
        assertTrue(overview().shown(R.id.G))
    }

    @Test
    fun lessonsCardShowsTheNextTwoLessonsOfToday() {
        val now = now()
        // Tomorrow's lesson starts sooner than any of today's, so the card is right only if it is
        // dropped by its date, not its time.
        store(lessonJson(lesson("已下课", now - 60, now - 1), lesson("高等数学", now + 10, now + 50),
            lesson("大学英语", now + 60, now + 100), lesson("线性代数", now + 110, now + 150),
            lesson("明天的课", now + 1, now + 5, date = date(1))))
        val view = card()

        assertEquals(R.layout.n, view.sourceLayoutResId)
        assertEquals("高等数学", view.text(R.id.b0))
        // The stored location is split onto two lines between the building and the room.
        assertEquals("东九楼\nA101", view.text(R.id.a0))
        assertEquals("${hm(now + 10)} - ${hm(now + 50)}", view.text(R.id.c0))
        assertEquals("大学英语", view.text(R.id.B))

        store(lessonJson(lesson("已下课", now - 60, now - 1), lesson("明天的课", now + 1, now + 5, date = date(1))))
        // With nothing left today, the card falls back to its other layout.
        assertEquals(R.layout.l, card().sourceLayoutResId)
    }

    @Test
    fun schedulesCardShowsTheNextTwoSchedulesOfToday() {
        val now = now()
        // Schedules carry clock strings made by hm, not raw offsets, and a default of today's
        // date.
        fun schedule(name: String, start: Int, end: Int, date: String = date()) = JSONObject().put("date", date).put("name", name)
            .put("note", "备注").put("startTime", hm(start)).put("endTime", hm(end)).put("color", "#F1AE58")
        // Stored under the schedules key and out of order; the card must sort by start time and
        // skip both the finished and tomorrow's entries.
        store(JSONObject().put("schedules", JSONArray().put(schedule("晚会", now + 60, now + 100)).put(schedule("已结束", now - 60, now - 1))
            .put(schedule("例会", now + 10, now + 50)).put(schedule("明天", now + 1, now + 5, date(1)))).toString(), "widget_Schedules")
        val view = schedulesCard()

        assertEquals(listOf("例会", "备注", "${hm(now + 10)} - ${hm(now + 50)}", "晚会"), listOf(R.id.b0, R.id.a0, R.id.c0, R.id.B).map { view.text(it) })
        assertEquals(Color.parseColor("#F1AE58"), barColor(view, R.id.Z))

        store(JSONObject().put("schedules", JSONArray().put(schedule("已结束", now - 60, now - 1))).toString(), "widget_Schedules")
        assertEquals(R.layout.schedules_card_empty, schedulesCard().sourceLayoutResId)
        // Lesson JSON under the schedules key has no schedules array, so the card shows its empty
        // layout.
        store(lessonJson(lesson("高等数学", now + 10, now + 50)), "widget_Schedules")
        assertEquals(R.layout.schedules_card_empty, schedulesCard().sourceLayoutResId)
    }

    @Test
    fun headersOpenTheAppWhenItIsInstalled() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("net.veldanor.hustapp")
        // Robolectric's package manager resolves the launch intent only after this entry is
        // registered, so the click can start the activity.
        shadowOf(app.packageManager).addResolveInfoForIntent(launch, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "net.veldanor.hustapp"; name = "net.veldanor.hustapp.MainActivity" }
        })
        // card() is called twice, so each header is clicked on a freshly placed view.
        val views = listOf(overview() to R.id.t, card() to R.id.v, card() to R.id.b, schedulesCard() to R.id.b)
        for ((view, id) in views) {
            view.findViewById<View>(id)!!.performClick()
            // nextStartedActivity removes the intent it returns, so each loop pass checks the
            // activity started by its own click.
            assertEquals("net.veldanor.hustapp.MainActivity", shadowOf(app as Application).nextStartedActivity.component!!.className)
        }
    }
}

/*
 * Tests the week-list widget end to end under Robolectric. A widget is placed as a launcher places
 * it and the stored JSON is written. The service named by the list adapter's intent is then bound,
 * and its factory is drawn as the launcher would draw it. placeList records the widget id so a
 * test can later change that widget's size options. factory and draw keep binding apart from
 * reloading, so one factory can be drawn again after the stored JSON changes.
 */
package net.veldanor.hustappwidgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViewsAdapter
import android.widget.RemoteViewsService.RemoteViewsFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LessonsListTest : WidgetTestBase() {
    /**
     * Id of the widget that placeList placed; the size check updates this widget's options.
     */
    private var widget = 0

    /** The list that a launcher shows for a placed list widget. */
    private fun placeList(): ListView {
        widget = place(LessonsListWidgetProvider::class.java, R.layout.widget_lessons_list)
        return launcher.getViewFor(widget).findViewById(R.id.lessons_list)!!
    }

    /** Binds the service's factory as the launcher's adapter does. */
    private fun factory(intent: Intent): RemoteViewsFactory =
        Robolectric.setupService(LessonsListRemoteViewsService::class.java).onGetViewFactory(intent).apply { onCreate() }

    /**
     * Reloads the factory's data before drawing, so each call reflects what is stored now, then
     * inflates the single item into a throwaway parent.
     */
    private fun draw(factory: RemoteViewsFactory): View {
        factory.onDataSetChanged()
        return factory.getViewAt(0)!!.apply(app, FrameLayout(app))
    }

    /**
     * Names of a day column's direct children that hold a lessonName view, in column order;
     * children without one drop out.
     */
    private fun names(column: View) = (0 until (column as ViewGroup).childCount).map { column.getChildAt(it) }
        .mapNotNull { it.findViewById<View>(R.id.lessonName)?.let { _ -> it.text(R.id.lessonName) } }

    /**
     * Builds "periods" numbered from 1 in the given order; periods(480 to 525) gives period 1 from
     * 08:00 to 08:45.
     */
    private fun periods(vararg times: Pair<Int, Int>) = JSONArray(times.mapIndexed { i, (start, end) ->
        JSONObject().put("period", i + 1).put("startTime", hm(start)).put("endTime", hm(end)) })

    @Test
    fun theListWidgetDrawsTheStoredWeekThroughTheServiceFactory() {
        // Week 4 holds two overlapping Monday lessons, 08:00 to 09:40 and 08:55 to 10:55, and one
        // Wednesday lesson; only the first Monday lesson is named and its column shows +1.
        val json = JSONObject(lessonJson(lesson("高等数学", 480, 580, startPeriod = 1, endPeriod = 2, dayOfWeek = 1),
            lesson("物理实验", 535, 655, startPeriod = 2, endPeriod = 3, dayOfWeek = 1),
            lesson("大学英语", 610, 710, startPeriod = 3, endPeriod = 4, dayOfWeek = 3), week = 4, periods = periods(480 to 525)))
        // Appends a second week, lessonJson's default week 3, with a Tuesday lesson; dayHeader2
        // staying empty shows that only week 4 is drawn.
        json.getJSONArray("weeks").put(JSONObject(lessonJson(lesson("第三周的课", 480, 580, dayOfWeek = 2))).getJSONArray("weeks")[0])
        store(json.toString())
        val list = placeList()

        val intent = (list.adapter as RemoteViewsAdapter).remoteViewsServiceIntent
        assertEquals(LessonsListRemoteViewsService::class.java.name, intent.component!!.className)
        // The provider passes the stored currentWeekNumber on to the service.
        assertEquals(4, intent.getIntExtra("week_number", 0))
        // The test reads the pending-intent template from the list's tag.
        val template = shadowOf(list.tag as PendingIntent)
        assertEquals("net.veldanor.hustapp.MainActivity", template.savedIntent.component!!.className)

        val factory = factory(intent)
        val view = draw(factory)
        // No min-height option is set on the placed widget yet, so the small layout is drawn.
        assertEquals(R.layout.widgetSmall, view.sourceLayoutResId)
        assertEquals(listOf("高等数学"), names(view.findViewById(R.id.dayHeader1)!!))
        assertEquals("+1", view.findViewById<View>(R.id.dayHeader1)!!.text(R.id.lessonCountText))
        assertEquals("08:00", view.findViewById<View>(R.id.dayHeader1)!!.text(R.id.lessonTime))
        // Monday: the 1-2 lesson and its spacer, then ten empty periods of two rows each.
        assertEquals(22, (view.findViewById<View>(R.id.dayHeader1) as ViewGroup).childCount)
        assertEquals(emptyList<String>(), names(view.findViewById(R.id.dayHeader2)!!))
        assertEquals(listOf("大学英语"), names(view.findViewById(R.id.dayHeader3)!!))
        // The first period row shows 480 as 08:00 and 525 as 08:45.
        assertEquals("08:00", view.text(R.id.periodNumber1))
        assertEquals("08:45", view.text(R.id.periodTime1))
        // The factory offers one item; asking past it gives null.
        assertNull(factory.getViewAt(1))

        // A changed stored JSON is read again at the next onDataSetChanged.
        store(lessonJson(lesson("线性代数", 480, 580, dayOfWeek = 2), week = 4))
        // The same factory reads the new JSON at its next reload.
        assertEquals(listOf("线性代数"), names(draw(factory).findViewById(R.id.dayHeader2)!!))
    }

    @Test
    fun theSmallListMarksThePeriodOfNowOnlyForTheStoredWeekAndATallListIsLarge() {
        val now = now()
        // The period and time labels of all 12 rows, plus the empty-day view; shownMarks keeps
        // those visible up to the root.
        val marks = (1..12).flatMap { listOf("periodLabel$it", "timeLabel$it") } + "noLessonsView"
        fun shownMarks(view: View) = marks.filter { view.shown(app.resources.getIdentifier(it, "id", app.packageName)) }
        // Period 1 runs from 20 minutes before now to 20 after, so it is current and periodLabel1
        // is marked.
        store(lessonJson(week = 3, periods = periods(now - 20 to now + 20, now + 30 to now + 60)))
        placeList()
        val factory = factory(Intent().putExtra("week_number", 3))

        assertEquals(listOf("periodLabel1"), shownMarks(draw(factory)))
        store(lessonJson(week = 3, periods = periods(now - 60 to now - 30, now + 30 to now + 60)))
        // With period 1 ended 30 minutes ago and period 2 not yet begun, timeLabel1 is marked
        // instead.
        assertEquals(listOf("timeLabel1"), shownMarks(draw(factory)))
        store(lessonJson(week = 3, periods = periods(now + 30 to now + 60)))
        // With only a period that is still ahead, no label is marked and the no-lessons view
        // shows.
        assertEquals(listOf("noLessonsView"), shownMarks(draw(factory)))

        // A week other than the stored week 3 marks nothing.
        assertEquals(emptyList<String>(), shownMarks(draw(factory(Intent().putExtra("week_number", 2)))))

        // Raising the placed widget's min height to 250 dp makes the same factory draw the large
        // layout at its next reload.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(widget, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 250) })
        assertEquals(R.layout.widgetLarge, draw(factory).sourceLayoutResId)
    }
}

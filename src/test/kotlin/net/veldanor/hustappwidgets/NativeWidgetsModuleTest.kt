/*
 * Calls NativeWidgetsModule's functions through its ModuleDefinition, as the app's JavaScript
 * would. Each test then checks the stored preferences, the text a placed widget shows, the
 * broadcasts sent and the alarm armed. Widgets are placed before each call so that the module's
 * update reaches them. Times are built from now() with the hour pinned to 10, so they fall later
 * today.
 */
package net.veldanor.hustappwidgets

import android.content.Context
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NativeWidgetsModuleTest : WidgetTestBase() {
    /**
     * Reads a key from the preferences file the module writes; null when the key was never
     * written.
     */
    private fun stored(key: String = "widget_LessonSchedule") =
        app.getSharedPreferences("LessonSchedule_prefs", Context.MODE_PRIVATE).getString(key, null)

    @Test
    fun updateLessonStoresTheJsonUpdatesTheWidgetsAndSendsDataChanged() {
        val card = place(LessonsCardWidgetProvider::class.java, R.layout.l)
        // The lesson starts 30 minutes from now and ends 90 from now, so the card still shows it.
        val json = lessonJson(lesson("高等数学", now() + 30, now() + 90))

        module().call("updateLesson", json)

        // The JSON is stored as the exact text passed in.
        assertEquals(json, stored())
        assertEquals("高等数学", launcher.getViewFor(card).text(R.id.b0))
        // single fails unless exactly one DATA_CHANGED broadcast was sent, and that broadcast must
        // be addressed to WidgetDataChangeReceiver.
        val sent = shadowOf(app as android.app.Application).broadcastIntents.single { it.action == "net.veldanor.hustappwidgets.DATA_CHANGED" }
        assertEquals(WidgetDataChangeReceiver::class.java.name, sent.component!!.className)
        // The alarm is checked only after the main looper has run what the call posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun updateScheduleStoresTheJsonApartFromTheLessonsAndUpdatesTheSchedulesCard() {
        val card = place(SchedulesCardWidgetProvider::class.java, R.layout.schedules_card_empty)
        // One schedule for today, from 10 to 70 minutes ahead, with a note and a colour.
        val json = JSONObject().put("schedules", JSONArray().put(JSONObject().put("date", date()).put("name", "社团例会")
            .put("note", "活动中心").put("startTime", hm(now() + 10)).put("endTime", hm(now() + 70)).put("color", "#69B6F5"))).toString()

        val module = module()
        module.call("updateSchedule", json)

        // Schedules are stored under widget_Schedules, a key of their own.
        assertEquals(json, stored("widget_Schedules"))
        assertEquals("社团例会", launcher.getViewFor(card).text(R.id.b0))
        // A later updateLesson refreshes every widget and keeps the schedules.
        module.call("updateLesson", lessonJson(lesson("高等数学", now() + 30, now() + 90)))
        assertEquals("社团例会", launcher.getViewFor(card).text(R.id.b0))
    }

    @Test
    fun autoUpdateChecksForChangedJsonUntilStoppedAndTheDelayedStartBeginsLater() {
        val module = module()
        store(lessonJson(lesson("高等数学", 600, 700)))
        module.call("startAutoUpdate")
        // Real time passes here: the first check is due 5 seconds after the start, so 6 seconds
        // lets it run.
        Thread.sleep(6_000)
        // getNextScheduledAlarm takes the alarm off, so a later one is a new arming.
        assertNotNull("the first check, after 5 s, arms the refresh", alarms.nextScheduledAlarm)

        module.call("stopAutoUpdate")
        // The JSON changes while checks are stopped, so the delayed start has a change to find.
        store(lessonJson(lesson("大学英语", 600, 700)))
        module.call("startAutoUpdateDelayed")
        Thread.sleep(6_000)
        assertNull("the delayed start waits 10 s, then 5 s more", alarms.peekNextScheduledAlarm())
        // 16 seconds after the delayed start, its first check, due at 15, has run.
        Thread.sleep(10_000)
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun forceUpdateAllWidgetsUpdatesEveryWidgetAndArmsTheTimedRefreshAtTheNextMinute() {
        val card = place(LessonsCardWidgetProvider::class.java, R.layout.l)
        store(lessonJson(lesson("高等数学", now() + 30, now() + 90)))

        module().call("forceUpdateAllWidgets")

        assertEquals("高等数学", launcher.getViewFor(card).text(R.id.b0))

        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm is at the start of a minute: its millisecond time is a multiple of 60 000.
        assertEquals(0L, alarm.triggerAtTime % 60_000)
        // It also lies within the coming minute, never at or before now.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..60_000)
        // The alarm's PendingIntent carries the timed-refresh action addressed to
        // WidgetRefreshReceiver.
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals("net.veldanor.hustappwidgets.WIDGET_TIMED_REFRESH", intent.action)
        assertEquals(WidgetRefreshReceiver::class.java.name, intent.component!!.className)
    }

    @Test
    fun registerDataChangeListenerRefreshesEveryWidgetOnALaterStoredChange() {
        val card = place(LessonsCardWidgetProvider::class.java, R.layout.l)
        val overview = place(LessonOverviewWidgetProvider::class.java, R.layout.m)
        module().call("registerDataChangeListener")

        // The JSON is written straight to SharedPreferences rather than through the module, so the
        // redraw comes from the registered listener.
        store(lessonJson(lesson("高等数学", now() + 30, now() + 90)))

        assertEquals("高等数学", launcher.getViewFor(card).text(R.id.b0))
        assertEquals("高等数学", launcher.getViewFor(overview).text(R.id.L))
    }
}

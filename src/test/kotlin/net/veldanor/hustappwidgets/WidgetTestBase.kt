/*
 * Base of the widget tests. Under Robolectric it acts as the launcher through the shadow
 * AppWidgetManager and reads alarms through the shadow AlarmManager. It writes the
 * SharedPreferences file that the widgets read, building that JSON with lesson and lessonJson.
 * Before each test, setUpHost makes the launcher recreate views on every update, clears
 * WidgetDataChangeReceiver's registered flag and pins the hour to 10. After the test, restoreZone
 * puts back the zone saved when the instance was made.
 */
package net.veldanor.hustappwidgets

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.view.View
import android.widget.TextView
import expo.modules.kotlin.modules.ModuleDefinition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Places widgets as a launcher does and pins the local clock to a chosen hour of today. */
@RunWith(RobolectricTestRunner::class)
abstract class WidgetTestBase {
    /**
     * These are getters rather than stored values, so each read uses the current test's
     * application.
     */
    protected val app: Context get() = RuntimeEnvironment.getApplication()
    protected val launcher get() = shadowOf(AppWidgetManager.getInstance(app))
    protected val alarms: ShadowAlarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Read when the instance is made, before setUpHost changes the default zone.
     */
    private val savedZone = TimeZone.getDefault()

    @Before
    fun setUpHost() {
        // Each update is taken whole, so a redraw replaces the widget's view.
        launcher.setAlwaysRecreateViewsDuringUpdate(true)
        // The listener is registered once per process; each test has a new application.
        WidgetDataChangeReceiver::class.java.getDeclaredField("isRegistered").apply { isAccessible = true }.setBoolean(null, false)
        // At hour 10, now() plus 90 minutes still falls within today.
        pinHour(10)
    }

    @After
    fun restoreZone() = TimeZone.setDefault(savedZone)

    /** Sets the default time zone so that the local hour now is [hour]; returns the minute of the day. */
    protected fun pinHour(hour: Int): Int {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // The offset moves the UTC hour onto the wanted hour, folded into -12..11; for example,
        // hour 10 at UTC 23 gives floorMod(-1, 24) - 12 = 11, so GMT+11.
        val offset = Math.floorMod(hour - utc.get(Calendar.HOUR_OF_DAY) + 12, 24) - 12
        // %+03d writes a sign and two digits, giving GMT+11:00 or GMT-05:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)))
        // The minute comes from UTC; a whole-hour offset leaves it unchanged.
        return hour * 60 + utc.get(Calendar.MINUTE)
    }

    protected fun now(): Int = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }

    /**
     * 535 gives 08:55; values of 1440 or more give hours past 23.
     */
    protected fun hm(minutes: Int) = String.format("%02d:%02d", minutes / 60, minutes % 60)

    protected fun date(daysFromToday: Int = 0): String {
        val calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, daysFromToday) }
        // The yyyy-MM-dd text that these tests put in each day's date field.
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.time)
    }

    /**
     * One day object holding a single lesson, dated today unless another date is given, in the
     * shape LessonStore.loadLessons reads.
     */
    protected fun lesson(name: String, start: Int, end: Int, date: String = date(), startPeriod: Int = 1, endPeriod: Int = 2,
                         dayOfWeek: Int = 1, color: String = "#69B6F5", teacher: String = "王老师", location: String = "东九楼A101") =
        JSONObject().put("date", date).put("dayOfWeek", dayOfWeek).put("lessons", JSONArray().put(
            JSONObject().put("name", name).put("teacher", teacher).put("location", location).put("startTime", hm(start))
                .put("endTime", hm(end)).put("startPeriod", startPeriod).put("endPeriod", endPeriod).put("color", color)))

    /**
     * Wraps the days in one week numbered week and sets currentWeekNumber to the same number;
     * putOpt leaves periods out when it is null.
     */
    protected fun lessonJson(vararg days: JSONObject, week: Int = 3, periods: JSONArray? = null): String =
        JSONObject().put("currentWeekNumber", week).put("semesterEnded", false).putOpt("periods", periods)
            .put("weeks", JSONArray().put(JSONObject().put("weekNumber", week).put("days", JSONArray(days.toList())))).toString()

    protected fun store(json: String, key: String = "widget_LessonSchedule") {
        // commit rather than apply, so the write is finished before anything reads it.
        app.getSharedPreferences("LessonSchedule_prefs", Context.MODE_PRIVATE).edit().putString(key, json).commit()
    }

    /** The module as the Expo host creates it, with the application as its context. */
    protected fun module(): ModuleDefinition =
        NativeWidgetsModule().apply { appContext.reactContext = app }.definition()

    /**
     * Returns the id of the new widget.
     */
    protected fun place(provider: Class<out AppWidgetProvider>, layout: Int) = launcher.createWidget(provider, layout)

    /**
     * Throws when the view lacks that id.
     */
    protected fun View.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

    /** True when the view and every view above it are visible. */
    protected fun View.shown(id: Int): Boolean =
        generateSequence(findViewById<View>(id)!!) { it.parent as? View }.all { it.visibility == View.VISIBLE }
}

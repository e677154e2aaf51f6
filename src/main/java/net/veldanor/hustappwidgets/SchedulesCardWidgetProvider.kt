package net.veldanor.hustappwidgets

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

/**
 * Shared function for reading schedules from SharedPreferences by all schedule widgets
 */
fun readSchedulesFromSharedPreferences(context: Context): List<WidgetSchedule> {
    // Returns an empty list when the key is absent, empty or unparsable. It never returns null.
    val schedules = mutableListOf<WidgetSchedule>()

    try {
        // Must match PREFS_NAME and DATA_KEY in NativeWidgetsModule.
        val prefsName = "LessonSchedule_prefs"
        val keyName = "widget_LessonSchedule"

        val sharedPrefs: SharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val jsonData = sharedPrefs.getString(keyName, "")

        if (jsonData != null && jsonData.isNotEmpty()) {
            val jsonObject = JSONObject(jsonData)
            // Throws when the stored JSON has no "schedules" array, for example lesson data. That
            // case ends in the catch with an empty list.
            val schedulesArray = jsonObject.getJSONArray("schedules")

            for (i in 0 until schedulesArray.length()) {
                val scheduleObj = schedulesArray.getJSONObject(i)

                val date = scheduleObj.getString("date")
                val title = scheduleObj.getString("name")
                // Only note is optional. A missing required field stops the loop, and the entries
                // read before it are still returned.
                val note = scheduleObj.optString("note", "")
                val startTime = scheduleObj.getString("startTime")
                val endTime = scheduleObj.getString("endTime")
                val color = scheduleObj.getString("color")

                schedules.add(WidgetSchedule(date, title, note, startTime, endTime, color))
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return schedules
}

package schedule

import android.content.Context
import org.json.JSONObject

/** Reads the JSON that NativeWidgetsModule stores in LessonSchedule_prefs / widget_LessonSchedule. */
object LessonStore {
    /** The stored JSON object; an empty one when nothing is stored or it cannot be read. */
    fun loadJson(context: Context): JSONObject {
        val json = context.getSharedPreferences("LessonSchedule_prefs", Context.MODE_PRIVATE)
            .getString("widget_LessonSchedule", null) ?: return JSONObject()
        return runCatching { JSONObject(json) }.getOrElse { JSONObject() }
    }

    /**
     * Every lesson of every week and day. A lesson missing a required field, or whose day lacks
     * "date" or "dayOfWeek", is skipped and the rest still load.
     */
    fun loadLessons(context: Context): List<Lesson> {
        val lessons = mutableListOf<Lesson>()
        val weeks = loadJson(context).optJSONArray("weeks") ?: return lessons
        for (i in 0 until weeks.length()) {
            val days = weeks.optJSONObject(i)?.optJSONArray("days") ?: continue
            for (j in 0 until days.length()) {
                val day = days.optJSONObject(j) ?: continue
                val dayLessons = day.optJSONArray("lessons") ?: continue
                for (k in 0 until dayLessons.length()) {
                    runCatching {
                        val lesson = dayLessons.getJSONObject(k)
                        Lesson(
                            date = day.getString("date"),
                            startTime = lesson.getString("startTime"),
                            endTime = lesson.getString("endTime"),
                            name = lesson.getString("name"),
                            teacher = lesson.optString("teacher", ""),
                            location = lesson.optString("location", ""),
                            startPeriod = lesson.getInt("startPeriod"),
                            endPeriod = lesson.getInt("endPeriod"),
                            dayOfWeek = day.getInt("dayOfWeek"),
                            color = lesson.optString("color", "#FF9292")
                        )
                    }.onSuccess { lessons.add(it) }
                }
            }
        }
        return lessons
    }
}

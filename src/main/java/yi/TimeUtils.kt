package yi

import java.util.Calendar
import schedule.LessonHelper

object TimeUtils {
    /** Minutes since midnight of an "HH:mm" time, or null: LessonHelper.toMinutes. */
    fun parseMinutes(time: String): Int? = LessonHelper.toMinutes(time)

    /** Minutes since midnight now. */
    fun minutesOfDay(): Int = LessonHelper.minutesOfDay(Calendar.getInstance())

    /** The time as "HH:mm", or the text as given when it cannot be read. */
    fun formatTime(time: String): String =
        parseMinutes(time)?.let { String.format("%02d:%02d", it / 60, it % 60) } ?: time
}

/*
 * Immutable lesson record with date, times, period span, weekday and color; teacher defaults to
 * empty.
 */
package net.veldanor.hustappwidgets

data class WidgetLesson(
    val date: String,
    val startTime: String,
    val endTime: String,
    val name: String,
    val teacher: String = "",
    val location: String,
    val startPeriod: Int,
    val endPeriod: Int,
    val dayOfWeek: Int,
    val color: String
)

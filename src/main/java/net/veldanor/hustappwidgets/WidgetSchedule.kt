/*
 * Immutable record for one dated schedule entry with note, times and color.
 */
package net.veldanor.hustappwidgets

data class WidgetSchedule(
    val date: String,
    val name: String,
    val note: String,
    val startTime: String,
    val endTime: String,
    val color: String
)

/*
 * A numbered period with its start and end times as text.
 */
package yi

data class PeriodTime(val period: Int, val startTime: String, val endTime: String)

package schedule

import android.content.Context
import widgetupdate.WidgetUpdater

object WidgetRefresher {
    /** Arms the timed refresh: WidgetUpdater.prepare under the name these widgets use. */
    fun refresh(context: Context) = WidgetUpdater.prepare(context)
}

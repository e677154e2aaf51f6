package yi

import android.content.Context

object WidgetUpdater {
    /** Arms the timed refresh: widgetupdate.WidgetUpdater.prepare under the name the service uses. */
    fun refresh(context: Context) = widgetupdate.WidgetUpdater.prepare(context)
}

package widgetupdate

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import net.veldanor.hustappwidgets.LessonsListWidgetProvider
import net.veldanor.hustappwidgets.R

object WidgetNotifier {
    /**
     * Tells the launcher that the list widgets' collection changed, so it calls the service
     * factory's onDataSetChanged again.
     */
    fun notifyDataChanged(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = manager.getAppWidgetIds(ComponentName(context, LessonsListWidgetProvider::class.java))
        if (ids.isNotEmpty()) {
            manager.notifyAppWidgetViewDataChanged(ids, R.id.lessons_list)
        }
    }
}

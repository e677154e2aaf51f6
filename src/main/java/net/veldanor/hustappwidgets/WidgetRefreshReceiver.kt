/*
 * On the WIDGET_TIMED_REFRESH action, calls WidgetUpdater.prepare and then updateAll to redraw
 * every widget; any other action or a null intent is ignored.
 */
package net.veldanor.hustappwidgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import widgetupdate.WidgetUpdater

class WidgetRefreshReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == "net.veldanor.hustappwidgets.WIDGET_TIMED_REFRESH") {
            WidgetUpdater.prepare(context)
            WidgetUpdater.updateAll(context)
        }
    }
}

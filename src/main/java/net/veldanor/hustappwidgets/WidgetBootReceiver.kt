/*
 * On BOOT_COMPLETED, calls WidgetUpdater.prepare and then updateAll so widgets are redrawn after a
 * restart; other actions and a null intent do nothing.
 */
package net.veldanor.hustappwidgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import widgetupdate.WidgetUpdater

class WidgetBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            // 设备重启后刷新小组件
            WidgetUpdater.prepare(context)
            WidgetUpdater.updateAll(context)
        }
    }
}

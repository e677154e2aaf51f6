/*
 * Refreshes all widgets through WidgetUpdater.prepare followed by updateAll, triggered two ways:
 * by broadcasts reaching onReceive, and by a SharedPreferences listener that the companion
 * registers for writes to the lesson key. The listener is installed at most once per process,
 * guarded by a static flag. Broadcast handling refreshes unconditionally for DATA_CHANGED and
 * package replacement, and otherwise only when lesson JSON is present.
 */
package net.veldanor.hustappwidgets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import widgetupdate.WidgetUpdater

class WidgetDataChangeReceiver : BroadcastReceiver() {
    
    companion object {
        /**
         * Shared by all instances; once true, register returns at once.
         */
        private var isRegistered = false
        /**
         * Kept in a field because SharedPreferences holds listeners only weakly, so a listener
         * kept only in a local could be collected and stop firing.
         */
        private var changeListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
        
        // 注册SharedPreferences变化监听器
        fun register(context: Context) {
            if (isRegistered) return
            
            val prefs = context.getSharedPreferences("LessonSchedule_prefs", Context.MODE_PRIVATE)
            // The listener keeps the context from the first register call and ignores every key
            // except the lesson key, so writes to widget_Schedules do not reach it.
            changeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key == "widget_LessonSchedule") {
                    // 数据变化时，立即刷新所有小组件
                    WidgetUpdater.prepare(context)
                    WidgetUpdater.updateAll(context)
                }
            }
            prefs.registerOnSharedPreferenceChangeListener(changeListener)
            isRegistered = true
        }
    }
    
    // 有课程数据时刷新所有小组件
    private fun refreshIfHasLessonData(context: Context) {
        // A missing or empty lesson value means no refresh; any exception is printed and
        // swallowed.
        try {
            val prefs = context.getSharedPreferences("LessonSchedule_prefs", Context.MODE_PRIVATE)
            val lessonJson = prefs.getString("widget_LessonSchedule", "") ?: ""
            if (lessonJson.isNotEmpty()) {
                refreshAllWidgets(context)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    // 刷新所有小组件
    private fun refreshAllWidgets(context: Context) {
        // 确保WidgetUpdater已准备好
        WidgetUpdater.prepare(context)
        
        // 刷新所有小组件
        WidgetUpdater.updateAll(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // DATA_CHANGED and both package-replaced actions refresh right away; any other action goes
        // through the lesson-data check first.
        when (intent.action) {
            "net.veldanor.hustappwidgets.DATA_CHANGED" -> {
                // 自定义的数据变化广播，立即刷新
                refreshAllWidgets(context)
            }
            "android.intent.action.MY_PACKAGE_REPLACED",
            "android.intent.action.PACKAGE_REPLACED" -> {
                // APP被覆盖安装，刷新小组件
                refreshAllWidgets(context)
            }
            else -> {
                // 其他情况只有在确实有数据时才刷新
                refreshIfHasLessonData(context)
            }
        }
    }
}

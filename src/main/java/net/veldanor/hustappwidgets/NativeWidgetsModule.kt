/*
 * Exposes an Expo module named "NativeWidgets" that stores lesson and schedule JSON in one
 * SharedPreferences file and pushes widget refreshes. A save from JS commits the value; only on
 * success does it record the value's hash, update the matching widget providers, call
 * WidgetNotifier and send an explicit DATA_CHANGED broadcast to WidgetDataChangeReceiver.
 * Separately, a single-thread scheduled executor can poll the lesson value and call
 * WidgetUpdater.prepare when its hash differs from lastSavedDataHash. The autoUpdateExecutor field
 * is shared by the immediate start, the delayed start and stop, and a start creates an executor
 * only while that field is null.
 */
package net.veldanor.hustappwidgets

import android.content.Context
import android.content.Intent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import widgetupdate.WidgetNotifier
import widgetupdate.WidgetUpdater
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class NativeWidgetsModule : Module() {
    /**
     * A non-null value means an immediate or delayed start is already in effect, so later starts
     * do nothing until stopAutoUpdateScheduler nulls it.
     */
    private var autoUpdateExecutor: ScheduledExecutorService? = null
    // 用于检测数据变化的缓存标识
    private var lastSavedDataHash = ""
    /**
     * These names must match the literals written out in WidgetDataChangeReceiver, which reads the
     * same file and lesson key.
     */
    private val SHARED_PREFS_NAME = "LessonSchedule_prefs"
    private val SCHEDULE_DATA_KEY = "widget_LessonSchedule"
    private val SCHEDULES_DATA_KEY = "widget_Schedules"

    // 检测数据变化的方法
    private fun checkForDataChanges(context: Context) {
        // Runs on the executor thread; a missing or empty lesson value is skipped, and only a hash
        // that differs from the stored one leads to prepare (not updateAll), after which the new
        // hash is kept so the same data does not trigger again.
        try {
            val prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            val lessonJson = prefs.getString(SCHEDULE_DATA_KEY, "") ?: ""
            if (lessonJson.isNotEmpty()) {
                val currentHash = lessonJson.hashCode().toString()
                if (currentHash != lastSavedDataHash) {
                    lastSavedDataHash = currentHash
                    WidgetUpdater.prepare(context)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Refreshes every widget first and then stores the hash of the current lesson value (the empty
     * string when absent), so the next poll sees no change.
     */
    private fun initializeDataHash() {
        // Without a React context nothing is refreshed and the hash is left as it was.
        appContext.reactContext?.let { context ->
            WidgetUpdater.prepare(context)
            WidgetUpdater.updateAll(context)
            val prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            val lessonJson = prefs.getString(SCHEDULE_DATA_KEY, "") ?: ""
            lastSavedDataHash = lessonJson.hashCode().toString()
        }
    }
    
    // 注册数据变化监听器
    private fun registerDataChangeListener() {
        appContext.reactContext?.let { context ->
            WidgetDataChangeReceiver.register(context)
        }
    }
    
    // 保存数据并通过多种方式通知外部变化
    private fun saveDataAndNotify(context: Context, data: String) {
        // Registers the preference listener before writing, so the commit below can already reach
        // it; later calls return at once.
        WidgetDataChangeReceiver.register(context)

        context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            .edit().apply {
            putString(SCHEDULE_DATA_KEY, data)
            // commit writes synchronously and reports success; on failure no widget is notified
            // and the stored hash is unchanged.
            val saved = commit()
            if (saved) {
                val newHash = data.hashCode().toString()
                lastSavedDataHash = newHash
                // All four lesson providers are updated directly, and the broadcast below also
                // leads to prepare and updateAll, so one save can refresh widgets more than once.
                notifyWidgetProvider(LessonsCardWidgetProvider::class.java)
                notifyWidgetProvider(LessonsListWidgetProvider::class.java)
                notifyWidgetProvider(LessonOverviewWidgetProvider::class.java)
                notifyWidgetProvider(TodayLessonsWidgetProvider::class.java)
                WidgetNotifier.notifyDataChanged(context)
                sendDataChangeBroadcast(context)
            }
        }
    }

    // 保存日程数据并通知外部变化
    private fun saveSchedule(context: Context, data: String) {
        WidgetDataChangeReceiver.register(context)

        context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            .edit().apply {
            // Its own key, so lesson and schedule data do not overwrite each other.
            putString(SCHEDULES_DATA_KEY, data)
            val saved = commit()
            if (saved) {
                val newHash = data.hashCode().toString()
                lastSavedDataHash = newHash
                // Only the schedules card provider is updated directly; the preference listener
                // reacts to the lesson key alone, so this write does not trigger it.
                notifyWidgetProvider(SchedulesCardWidgetProvider::class.java)
                WidgetNotifier.notifyDataChanged(context)
                sendDataChangeBroadcast(context)
            }
        }
    }
    
    // 发送数据变化广播
    private fun sendDataChangeBroadcast(context: Context) {
        try {
            // The explicit component means only WidgetDataChangeReceiver gets this intent, and its
            // action matches the branch there that refreshes without checking for data.
            val intent = Intent(context, WidgetDataChangeReceiver::class.java).apply {
                action = "net.veldanor.hustappwidgets.DATA_CHANGED"
            }
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 启动自动更新定时器
    private fun startAutoUpdateScheduler() {
        // Without a React context no executor is created.
        appContext.reactContext?.let { context ->
            if (autoUpdateExecutor == null) {
                try {
                    autoUpdateExecutor = Executors.newSingleThreadScheduledExecutor()
                    // 5秒后开始，每30秒检查一次数据变化
                    autoUpdateExecutor?.scheduleWithFixedDelay({
                        try {
                            checkForDataChanges(context)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }, 5, 30, TimeUnit.SECONDS)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    // 延迟启动自动更新定时器
    private fun delayedStartAutoUpdate() {
        // Filling the field with a one-shot executor makes any start during the 10-second wait a
        // no-op.
        appContext.reactContext?.let { _ ->
            if (autoUpdateExecutor == null) {
                try {
                    autoUpdateExecutor = Executors.newSingleThreadScheduledExecutor()
                    // 延迟10秒后启动自动更新
                    autoUpdateExecutor?.schedule({
                        try {
                            // 先释放延迟用的执行器，否则定时器不会启动
                            stopAutoUpdateScheduler()
                            startAutoUpdateScheduler() // 启动核心功能
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }, 10, TimeUnit.SECONDS)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    // 停止自动更新定时器
    private fun stopAutoUpdateScheduler() {
        // Nulling the field lets a later start create a new executor; shutdownNow also drops a
        // delayed start that has not run yet and interrupts a check in progress.
        autoUpdateExecutor?.shutdownNow()
        autoUpdateExecutor = null
    }

    /**
     * Skipped when the React context is gone.
     */
    private fun notifyWidgetProvider(providerClass: Class<*>) {
        val context = appContext.reactContext ?: return
        WidgetUpdater.updateProvider(context, providerClass)
    }

    /**
     * Each Function maps a JS-callable name to one of the private methods above.
     */
    override fun definition() = ModuleDefinition {
        Name("NativeWidgets")

        // Shuts the executor down with the module so the polling thread does not outlive it.
        OnDestroy {
            stopAutoUpdateScheduler()
        }

        // 更新课程表数据
        Function("updateLesson") { lessonJson: String ->
            saveDataAndNotify(appContext.reactContext ?: return@Function, lessonJson)
        }

        // Writes the separate schedules key; without a React context it returns before saving.
        Function("updateSchedule") { scheduleJson: String ->
            saveSchedule(appContext.reactContext ?: return@Function, scheduleJson)
        }

        // 启动自动更新定时器
        Function("startAutoUpdate") {
            startAutoUpdateScheduler()
        }

        // 停止自动更新定时器
        Function("stopAutoUpdate") {
            stopAutoUpdateScheduler()
        }

        // 强制更新所有widget
        Function("forceUpdateAllWidgets") {
            // Updates every widget, runs prepare and records the current hash.
            initializeDataHash()
        }

        // 延迟启动自动更新
        Function("startAutoUpdateDelayed") {
            delayedStartAutoUpdate()
        }
        
        // 注册数据变化监听器
        Function("registerDataChangeListener") {
            // Safe to call repeatedly, since register returns early once a listener is in place.
            registerDataChangeListener()
        }
    }
}

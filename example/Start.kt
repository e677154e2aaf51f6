package net.veldanor.hustappwidgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RemoteViewsAdapter
import android.widget.RemoteViewsService
import android.widget.TextView
import expo.modules.kotlin.modules.Module
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the host's part under Robolectric, the Android host. A launcher places one widget
 * of every provider that the manifest registers; the Expo host creates the module that
 * expo-module.config.json names and calls -Dfunction with the text of the -Djson file, as the
 * app's JavaScript would; then it prints what every widget shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = shadowOf(AppWidgetManager.getInstance(app))
        // A launcher's host view takes every update whole, so the list gets its adapter.
        launcher.setAlwaysRecreateViewsDuringUpdate(true)
        val providers = app.packageManager
            .queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), 0)
            .map { Class.forName(it.activityInfo.name).asSubclass(AppWidgetProvider::class.java) }
        val widgets = providers.associateWith { launcher.createWidget(it, initialLayout(it)) }

        val config = JSONObject(File("expo-module.config.json").readText())
        val moduleClass = config.getJSONObject("android").getJSONArray("modules").getString(0)
        val module = Class.forName(moduleClass).getDeclaredConstructor().newInstance() as Module
        module.appContext.reactContext = app
        module.definition().call(System.getProperty("function"), File(System.getProperty("json")).readText())
        shadowOf(Looper.getMainLooper()).idle()

        widgets.forEach { (provider, id) ->
            val view = launcher.getViewFor(id)
            println("${provider.simpleName} [${layoutName(view)}]: ${shownTexts(view).joinToString(" | ")}")
            findList(view)?.let { list ->
                // The launcher's adapter binds the service that the list was given and asks its factory.
                val intent = (list.adapter as RemoteViewsAdapter).remoteViewsServiceIntent
                val serviceClass = Class.forName(intent.component!!.className).asSubclass(RemoteViewsService::class.java)
                val factory = Robolectric.setupService(serviceClass).onGetViewFactory(intent)
                factory.onCreate()
                factory.onDataSetChanged()
                val item = factory.getViewAt(0)!!.apply(app, list)
                println("  list item [${layoutName(item)}]: ${shownTexts(item).joinToString(" | ")}")
            }
        }
    }

    private fun initialLayout(provider: Class<*>): Int {
        val app = RuntimeEnvironment.getApplication()
        val receiver = app.packageManager.getReceiverInfo(ComponentName(app, provider), PackageManager.GET_META_DATA)
        val xml = app.resources.getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        while (xml.name != "appwidget-provider") xml.next()
        return xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
    }

    private fun layoutName(view: View) = view.resources.getResourceEntryName(view.sourceLayoutResId)

    private fun shownTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun findList(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }
}

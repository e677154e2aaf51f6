/*
 * Turns a resolve or reject outcome into a single boolean passed to the wrapped u_2 through its c
 * method; reject also logs a warning.
 */
package net.veldanor.hustapp.notification

import android.os.Bundle
import android.util.Log
import me.u_2

/**
 * 权限请求结果回调处理器
 */
internal class PermissionRequestCallback(
    private val callback: u_2
) : u_2 {
    override fun resolve(value: Any?) {
        val dict = value as? Bundle
        // A null or non-Bundle value, or a Bundle without "granted", yields false.
        val granted = dict?.getBoolean("granted", false) ?: false
        callback.c(granted)
    }

    override fun reject(code: String?, message: String?, cause: Throwable?) {
        Log.w("NotificationModule", "权限请求失败: $code - $message")
        callback.c(false)
    }
}

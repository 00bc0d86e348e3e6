/*
 * Reports the current window size as a "widthxheight" pixel string, choosing the window API by SDK
 * level.
 */
package com.dorritix.deviceagent.utils

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Build.VERSION_CODES
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.annotation.RequiresApi

object HardwareDataUtils {
    fun currentResolution(
        context: Context
    ): String {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return when {
            // From API 30 (R) the bounds of currentWindowMetrics are used; older releases fall
            // back to the deprecated defaultDisplay metrics.
            Build.VERSION.SDK_INT >= VERSION_CODES.R -> navigatorResolution(windowManager)
            else -> hmtResolution(windowManager)
        }
    }

    @RequiresApi(VERSION_CODES.R)
    fun navigatorResolution(
        windowManager: WindowManager
    ): String {
        return windowManager.currentWindowMetrics.bounds.windowsMetricsResolution()
    }

    fun Rect.windowsMetricsResolution(): String {
        // For a Rect from (0, 0) to (1080, 2400) this gives "1080x2400".
        return "${width()}x${height()}"
    }

    @Suppress("DEPRECATION")
    fun hmtResolution(
        windowManager: WindowManager
    ): String {
        val displayMetrics = DisplayMetrics()
        // getMetrics fills the given DisplayMetrics in place rather than returning a new one.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.displayMetricsResolution()
    }

    fun DisplayMetrics.displayMetricsResolution(): String {
        return "${widthPixels}x${heightPixels}"
    }
}

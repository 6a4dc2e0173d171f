/*
 * Wraps Android framework calls whose API differs by SDK level, choosing the newer call on API 30
 * or TIRAMISU and above and the deprecated call below. The helpers cover screen and window size,
 * the default preferences file, notification and network status, Handler creation, typed reads
 * from Bundle and Intent, foreground-service stopping and package lookups. None of them keeps
 * state; each reads only from what it is given or from the current thread.
 */
@file:JvmName("AndroidVersionUtils")

package fi.selbenix.common.utils

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.Display
import android.view.WindowManager
import androidx.core.content.ContextCompat
import fi.selbenix.common.IntSize
import java.io.Serializable
import java.util.ArrayList

@Suppress("DEPRECATION")
fun display(context: Context): Display? =
    (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay

@Suppress("DEPRECATION")
fun displaySize(context: Context): IntSize {
    // If there is no WindowManager or display, the point stays at 0,0 and a zero size is returned.
    val point = Point()
    // getRealSize reports the full display area without subtracting system decorations.
    display(context)?.getRealSize(point)

    return IntSize(point.x, point.y)
}

/**
 * Returns the current window bounds only on API 30 and above; it returns null below that or when
 * no WindowManager is available.
 */
fun windowSize(context: Context): IntSize? =
    if (Build.VERSION.SDK_INT >= 30) {
        (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.currentWindowMetrics?.bounds?.let { bounds ->
            IntSize(bounds.width(), bounds.height())
        }
    } else {
        null
    }

/**
 * Prefers the window size and falls back to the real display size, so on API 29 and below the
 * result is always the display size.
 */
fun windowOrDisplaySize(context: Context) = windowSize(context) ?: displaySize(context)

/**
 * Builds the framework's default shared preferences file name; for example, package com.example
 * gives com.example_preferences.
 */
fun preferencesName(context: Context): String = context.packageName + "_preferences"

fun legacyPreferences(context: Context): SharedPreferences =
    context.getSharedPreferences(preferencesName(context), Context.MODE_PRIVATE)

/**
 * On TIRAMISU and later only the POST_NOTIFICATIONS runtime permission is checked; below that the
 * NotificationManager's app-level setting decides.
 */
fun areNotificationsEnabled(context: Context): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    } else {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return manager.areNotificationsEnabled()
    }
}

@Suppress("DEPRECATION")
fun isOnlyCellularAvailable(connectivityManager: ConnectivityManager): Boolean {
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    // True only when an active network exists, is connected and is of mobile type; no active
    // network gives false.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected && activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE
}

@Suppress("DEPRECATION")
fun isInternetConnectionAvailable(connectivityManager: ConnectivityManager): Boolean {
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    // A network that is still connecting also counts as available.
    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
}

/**
 * Throws if the calling thread has no Looper, because of the non-null assertion.
 */
fun currentLooperHandler(): Handler = Handler(Looper.myLooper()!!)

fun mainLooperHandler(): Handler = Handler(Looper.getMainLooper())

/**
 * Because T is reified, the cast is checked against T's class, so a stored value of another class
 * throws ClassCastException; a missing key gives null.
 */
inline fun <reified T> Bundle.getCompat(key: String): T? {
    @Suppress("DEPRECATION")
    return get(key) as T?
}

/**
 * The extra-reading helpers below use the class-typed overload on TIRAMISU and later and the
 * deprecated untyped overload before it, casting that result to T.
 */
inline fun <reified T : Parcelable> Intent.parcelableExtraCompat(name: String): T? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return getParcelableExtra(name, T::class.java)
    }

    @Suppress("DEPRECATION")
    return getParcelableExtra<Parcelable>(name) as T?
}

inline fun <reified T : Serializable> Intent.serializableExtraCompat(name: String): T? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return getSerializableExtra(name, T::class.java)
    }

    @Suppress("DEPRECATION")
    return getSerializableExtra(name) as T?
}

inline fun <reified T : Parcelable> Bundle.parcelableCompat(name: String): T? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return getParcelable(name, T::class.java)
    }

    @Suppress("DEPRECATION")
    return getParcelable<Parcelable>(name) as T?
}

inline fun <reified T : Parcelable> Bundle.parcelableArrayListCompat(name: String): ArrayList<T>? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return getParcelableArrayList(name, T::class.java)
    }

    @Suppress("DEPRECATION")
    return getParcelableArrayList(name)
}

inline fun <reified T : Serializable> Bundle.serializableCompat(name: String): T? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return getSerializable(name, T::class.java)
    }

    @Suppress("DEPRECATION")
    return getSerializable(name) as T?
}

@Suppress("DEPRECATION")
fun Service.stopForegroundCompat(removeNotification: Boolean) {
    // On TIRAMISU and later, true removes the notification and false detaches it from the service;
    // older versions receive the boolean unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        stopForeground(if (removeNotification) Service.STOP_FOREGROUND_REMOVE else Service.STOP_FOREGROUND_DETACH)
    } else {
        stopForeground(removeNotification)
    }
}

/**
 * A null flags argument is sent as 0; the package name comes from applicationInfo on TIRAMISU and
 * later and from the Context below it.
 */
fun Context.applicationInfo(flags: Int? = null): ApplicationInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getApplicationInfo(applicationInfo.packageName, PackageManager.ApplicationInfoFlags.of(flags?.toLong() ?: 0))
    } else {
        @Suppress("DEPRECATION")
        packageManager.getApplicationInfo(this.packageName, flags ?: 0)
    }

/**
 * Looks up this package with no flags, so only the default PackageInfo fields are filled.
 */
fun Context.packageInfo(): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
    } else {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, 0)
    }

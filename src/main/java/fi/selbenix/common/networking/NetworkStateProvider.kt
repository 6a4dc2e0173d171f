package fi.selbenix.common.networking

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * Internet connection state provider.
 *
 * Allows to check the current internet connection availability status.
 * While [isMonitoringEnabled] is set, *connection change* notifications are
 * published to [connectionListener].
 *
 * @property monitorConnectionState a boolean specifying whether to start monitoring
 */
class NetworkStateProvider(
    private val context: Context,
    private var monitorConnectionState: Boolean = false,
) {
    /**
     * A boolean specifying whether this provider is monitoring for network state changes or not
     *
     * Don't forget to set it to `false` after you are done using it.
     */
    var isMonitoringEnabled: Boolean = false
        set(value) {
            // Repeated assignments return early. This keeps the receiver from being registered
            // twice, or unregistered while not registered, which throws IllegalArgumentException.
            if (value == field) return
            field = value
            if (value) {
                Log.debug { "Monitoring internet connection state" }
                context.registerReceiver(
                    connectivityBroadcastReceiver,
                    IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                )
            } else {
                Log.debug { "Stopping monitoring of internet connection state" }
                context.unregisterReceiver(connectivityBroadcastReceiver)
            }
        }

    /**
     * This must be declared before the init block. Otherwise the setter would try to register the
     * receiver before it is initialized.
     */
    private val connectivityBroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                receiverContext: Context?,
                intent: Intent?,
            ) {
                // Null intents are ignored.
                intent?.let { updateListener(it) }
            }
        }
    /**
     * PublishSubject does not replay, so a new subscriber gets no current value, only later
     * changes.
     */
    private val connectionListenerSubject: PublishSubject<Boolean> = PublishSubject.create()
    private var isConnected: Boolean = false

    /**
     * A listener for internet connection state changes
     */
    val connectionListener: Observable<Boolean> = connectionListenerSubject

    init {
        // Seeding isConnected first means the first broadcast emits only if the state differs from
        // this check.
        isConnected = isInternetConnectionAvailable()
        isMonitoringEnabled = monitorConnectionState
    }

    private fun updateListener(intent: Intent) {
        // A missing extras bundle or missing extra is treated as connected.
        if (intent.extras?.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY) == true) {
            Log.debug { "Internet connection lost" }
            // Only changes of state are published. Repeated broadcasts with the same state emit
            // nothing.
            if (isConnected) {
                Log.verbose { "Updating listener" }
                isConnected = false
                connectionListenerSubject.onNext(false)
            }
        } else {
            Log.debug { "Regained internet connection" }
            if (!isConnected) {
                Log.verbose { "Updating listener" }
                isConnected = true
                connectionListenerSubject.onNext(true)
            }
        }
    }

    companion object {
        /**
         * Returns a boolean indicating whether the device has active internet connection or not.
         *
         * To check whether the connection is available [ConnectivityManager.getActiveNetworkInfo]
         * is used. The result indicates the possibility of the connection and doesn't guarantee
         * that the physical network is available for use.
         *
         * If the underlying platform throws, we'll assume the network is available and
         * we would not return an error.
         */
        @SuppressLint("MissingPermission")
        fun isInternetConnectionAvailable(context: Context): Boolean {
            var connected: Boolean?
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetwork = connectivityManager.activeNetworkInfo
                connected = activeNetwork?.isConnectedOrConnecting ?: false
            } catch (t: Throwable) {
                Log.warn(t)
                connected = null
            }
            // A throwing platform call yields true, while having no active network yields false.
            return connected ?: true
        }
    }

    /**
     * Indicates whether the device has active internet connection or not.
     */
    fun isInternetConnectionAvailable(): Boolean {
        // Updating isConnected here means a following broadcast that reports this same state
        // publishes nothing.
        isConnected = Companion.isInternetConnectionAvailable(context)
        return isConnected
    }

    /**
     * Indicates whether the device has active Wi-Fi connection or not.
     */
    fun isWifiAvailable(): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A networkId of -1 means Wi-Fi is enabled but not connected to a network.
        return wifiManager.isWifiEnabled && wifiManager.connectionInfo.networkId != -1
    }
}

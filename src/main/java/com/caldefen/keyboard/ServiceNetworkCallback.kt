/*
 * Keeps a service flag in step with connectivity callbacks and posts the label refresh to the main
 * handler, since these callbacks can arrive off the UI thread.
 */
package com.caldefen.keyboard

import android.net.ConnectivityManager
import android.net.Network

/**
 * Observes connectivity changes and refreshes the passive status label.
 */
internal class ServiceNetworkCallback(
    private val service: VKeyKeyboardService,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        service.isNetworkAvailable = true
        service.mainHandler.post { service.updatePassiveStatusLabel() }
    }
    override fun onLost(network: Network) {
        service.isNetworkAvailable = false
        service.mainHandler.post { service.updatePassiveStatusLabel() }
    }
}

/*
 * Stand-in for Android's running of started services, used by the start and the tests under
 * Robolectric (which only records startService / startForegroundService): each recorded start is
 * delivered to the service, created first if it is not running or has stopped itself.
 */
package com.garmetia.app.host

import android.app.Application
import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class ForegroundServiceHost(private val application: Application) {
    private val running = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /** Runs every start recorded since the last call (on the calling, main, thread); returns how many. */
    fun runStarted(): Int {
        var count = 0
        while (true) {
            val intent = shadowOf(application).nextStartedService ?: return count
            val name = checkNotNull(intent.component).className
            val current = running[name]?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            val controller = current ?: run {
                running.remove(name)?.destroy()
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().also { running[name] = it }
            }
            controller.get().onStartCommand(intent, 0, ++startId)
            count++
        }
    }
}

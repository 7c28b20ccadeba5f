/*
 * Fans each event out to the registered listeners, in registration order, on the calling thread.
 * A listener added with a LifecycleOwner gets no events once that owner is destroyed: it is skipped
 * and dropped at the next event, and also removed when the owner reports ON_DESTROY. A listener
 * whose owner is already destroyed is not added.
 */
package com.velnelia.paywall.core

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.velnelia.paywall.core.event.HeliumEvent
import com.velnelia.paywall.core.event.HeliumEventListener
import java.util.concurrent.CopyOnWriteArrayList

open class HeliumEventLifecycleListenerImpl : HeliumEventLifecycleListener {

    private class Registration(val listener: HeliumEventListener, val owner: LifecycleOwner?)

    private val registrations = CopyOnWriteArrayList<Registration>()

    override fun onHeliumEvent(event: HeliumEvent) {
        registrations.forEach { registration ->
            if (registration.owner?.lifecycle?.currentState == Lifecycle.State.DESTROYED) {
                registrations.remove(registration)
            } else {
                registration.listener.onHeliumEvent(event)
            }
        }
    }

    override fun addHeliumEventListener(listener: HeliumEventListener) {
        registrations.add(Registration(listener, null))
    }

    override fun addHeliumEventListener(lifecycleOwner: LifecycleOwner, listener: HeliumEventListener) {
        if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
        val registration = Registration(listener, lifecycleOwner)
        registrations.add(registration)
        // Lifecycle observers may only be added on the main thread.
        val observe = Runnable {
            lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, lifecycleEvent ->
                if (lifecycleEvent == Lifecycle.Event.ON_DESTROY) {
                    registrations.remove(registration)
                }
            })
        }
        if (Looper.myLooper() == Looper.getMainLooper()) observe.run() else Handler(Looper.getMainLooper()).post(observe)
    }

    /**
     * Removes every registration of the listener, whatever owner it was added with.
     */
    override fun removeHeliumEventListener(listener: HeliumEventListener) {
        registrations.removeAll { it.listener == listener }
    }

    fun removeAllListeners() {
        registrations.clear()
    }
}

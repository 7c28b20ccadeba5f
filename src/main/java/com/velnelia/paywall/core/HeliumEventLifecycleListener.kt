/*
 * An event listener that also manages other listeners, with an overload that ties a listener's
 * registration to a LifecycleOwner.
 */
package com.velnelia.paywall.core

import androidx.lifecycle.LifecycleOwner
import com.velnelia.paywall.core.event.HeliumEventListener

interface HeliumEventLifecycleListener : HeliumEventListener {
    fun removeHeliumEventListener(listener: HeliumEventListener)

    fun addHeliumEventListener(listener: HeliumEventListener)
    
    fun addHeliumEventListener(lifecycleOwner: LifecycleOwner, listener: HeliumEventListener)
}

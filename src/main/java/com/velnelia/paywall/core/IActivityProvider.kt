/*
 * Supplies the Activity a billing flow is launched from.
 */
package com.velnelia.paywall.core

import android.app.Activity

interface IActivityProvider {
    fun getCurrentActivity(): Activity?

    companion object {
        /**
         * A provider that always answers the given activity and holds a reference to it.
         */
        fun create(activity: Activity): IActivityProvider = object : IActivityProvider {
            override fun getCurrentActivity(): Activity = activity
        }
    }
}

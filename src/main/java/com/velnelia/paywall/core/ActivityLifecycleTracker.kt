/*
 * Tracks the application's current Activity through ActivityLifecycleCallbacks, for billing flows
 * launched by the default Play Store delegate. The activity is held weakly; it is replaced by each
 * activity that is created, started or resumed, and cleared when that activity is destroyed.
 */
package com.velnelia.paywall.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

class ActivityLifecycleTracker(app: Application) : IActivityProvider, Application.ActivityLifecycleCallbacks {

    @Volatile
    private var currentActivity: WeakReference<Activity>? = null

    init {
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun getCurrentActivity(): Activity? = currentActivity?.get()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = track(activity)

    override fun onActivityStarted(activity: Activity) = track(activity)

    override fun onActivityResumed(activity: Activity) = track(activity)

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity?.get() === activity) {
            currentActivity = null
        }
    }

    private fun track(activity: Activity) {
        currentActivity = WeakReference(activity)
    }
}

// Stand-in for the base library's BackgroundDetector (com.naver.ads): written from the callers in this project.
package com.naver.ads.visibility

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Tells whether the app is in the background: no activity of the app is started. It counts the
 * activities through the Application's lifecycle callbacks, which it registers the first time a
 * [ViewObserver] observes a view; until then the app counts as in the foreground.
 */
object BackgroundDetector {

    fun interface BackgroundStateChangeCallback {
        fun onBackgroundStateChanged(inBackground: Boolean)
    }

    private val callbacks = CopyOnWriteArraySet<BackgroundStateChangeCallback>()
    private val startedActivities: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())
    private var registeredApplication = WeakReference<Application>(null)

    @Volatile
    private var inBackground = false

    @JvmStatic
    fun isInBackground(): Boolean = inBackground

    @JvmStatic
    fun addCallback(callback: BackgroundStateChangeCallback) {
        callbacks.add(callback)
    }

    @JvmStatic
    fun removeCallback(callback: BackgroundStateChangeCallback) {
        callbacks.remove(callback)
    }

    /**
     * Starts counting activities of the application of [context] (again from the foreground when
     * the application is a new one); the activity of [context], if any, is taken as started.
     */
    internal fun register(context: Context) {
        val application = context.applicationContext as? Application ?: return
        if (registeredApplication.get() === application) return
        registeredApplication = WeakReference(application)
        startedActivities.clear()
        inBackground = false
        findActivity(context)?.let { startedActivities.add(it) }
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities.add(activity)
                update()
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities.remove(activity)
                update()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    private fun update() {
        val nowInBackground = startedActivities.isEmpty()
        if (nowInBackground != inBackground) {
            inBackground = nowInBackground
            callbacks.forEach { it.onBackgroundStateChanged(nowInBackground) }
        }
    }

    private fun findActivity(context: Context): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}

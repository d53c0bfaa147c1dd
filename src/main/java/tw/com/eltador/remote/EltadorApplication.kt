/*
 * Publishes the application as a static instance and counts started activities. Code without a
 * Context can use it to reach the application, its context, the connected device and whether any
 * screen is visible.
 */
package tw.com.eltador.remote

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.eltador.remote.cloudlang.LocalizeManager
import dagger.hilt.android.HiltAndroidApp
import tw.com.eltador.remote.core.EltadorDevice

@HiltAndroidApp
open class EltadorApplication : Hilt_EltadorApplication() {

    /** Activities between onStart and onStop; above zero while the app is on screen. */
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        // Set before LocalizeManager.init and before the callbacks are registered, so anything
        // reaching instance from there finds it.
        app = this
        LocalizeManager.init(this)
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Start and stop come in pairs. Opening activity B over A gives a count of 2 until A
            // stops, then 1; the count falls to 0 only when nothing is on screen.
            override fun onActivityStarted(activity: Activity) { startedActivities++ }
            override fun onActivityStopped(activity: Activity) { startedActivities-- }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun isForeground(): Boolean = startedActivities > 0

    /** The connected robot, kept for EltadorDevice.get(). */
    var eltadorDevice: EltadorDevice? = null

    companion object {
        private var app: EltadorApplication? = null

        val instance: EltadorApplication
            /**
             * Throws NullPointerException if read before onCreate has run.
             */
            @JvmName("instance") get() = app!!

        @JvmStatic
        fun getInstance(): EltadorApplication = instance

        /**
         * Always the application context of the single instance, never an activity's.
         */
        @JvmStatic
        fun appContext(): Context = instance.applicationContext

        @JvmStatic
        fun getAppContext(): Context = appContext()
    }
}

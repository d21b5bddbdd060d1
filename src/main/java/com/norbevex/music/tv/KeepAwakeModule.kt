package com.norbevex.music.tv

import android.view.WindowManager

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Toggles FLAG_KEEP_SCREEN_ON on the current activity's window as requested from JS.
 *
 * The desired state is re-applied on resume, so it still holds after the activity returns to
 * the foreground.
 */
class KeepAwakeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    init {
        reactContext.addLifecycleEventListener(this)
    }

    /**
     * Written on the JS thread in setEnabled and read on the UI thread inside apply(), so it is
     * volatile.
     */
    @Volatile
    private var wanted = false

    private fun apply() {
        // With no activity attached nothing changes now; the stored value is applied on the next
        // onHostResume.
        val activity = currentActivity ?: return
        activity.runOnUiThread {
            if (wanted) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    override fun getName(): String = "KeepAwake"

    @ReactMethod
    fun setEnabled(on: Boolean) { wanted = on; apply() }

    override fun onHostResume() { apply() }

    override fun onHostPause() {}

    override fun onHostDestroy() {}

    override fun invalidate() {
        reactApplicationContext.removeLifecycleEventListener(this)
        // Dropping the request before apply() clears the flag when the module goes away.
        wanted = false
        apply()
        super.invalidate()
    }
}

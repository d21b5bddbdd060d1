package com.norbevex.music.tv

import support.ExitHelper
import support.KeyEchoFilter

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

    private val echoFilter = KeyEchoFilter()

    /**
     * Swallows the key events that the echo filter flags as OK echoes, before the framework or
     * React Native sees them.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Every event, down and up, passes through the filter, so it sees whole press sequences.
        if (echoFilter.accept(event.keyCode, event.action, event.eventTime, event.repeatCount)) {
            Log.d("AparatKeys", "dropped OK echo code=${event.keyCode} action=${event.action} " +
                "t=${event.eventTime} repeat=${event.repeatCount}")
            return true // consumed: swallowed before the framework/RN ever sees it
        }
        return super.dispatchKeyEvent(event)
    }

    override fun invokeDefaultOnBackPressed() {
        // Reached when a back press falls through to default handling; exits through ExitHelper
        // instead of finishing normally.
        ExitHelper.exit(applicationContext, this)
    }

    override fun onBackPressed() {
        // When the delegate does not take the back press, the app exits the same way.
        if (!reactActivityDelegate.onBackPressed()) ExitHelper.exit(applicationContext, this)
    }

    /** The saved instance state is not passed on to the superclass. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(null)
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "AparatMusicTV"

    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName, false)
}

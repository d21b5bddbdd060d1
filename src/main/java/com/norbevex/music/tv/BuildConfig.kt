package com.norbevex.music.tv

/** What the Android Gradle plugin would generate; fabric is off in MainActivity. */
object BuildConfig {
  const val DEBUG = false
  const val IS_NEW_ARCHITECTURE_ENABLED = false
  const val IS_HERMES_ENABLED = true
}

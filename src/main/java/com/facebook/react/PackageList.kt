package com.facebook.react

import com.facebook.react.shell.MainReactPackage

/** What React Native's autolinking would generate: this source has no autolinked libraries. */
class PackageList(@Suppress("UNUSED_PARAMETER") host: ReactNativeHost) {
  val packages: MutableList<ReactPackage> = mutableListOf(MainReactPackage())
}

package com.norbevex.music.tv

/** One way to open a store page, built by [StoreOptions] and fired by [StoreLauncherModule]. */
sealed class StoreOption {
  /** Opens [uri] in the store app [packageName]. */
  data class Deeplink(val packageName: String, val uri: String) : StoreOption()

  /** Launches the installed store app [packageName]. */
  data class Installed(val packageName: String) : StoreOption()

  /** Opens the store's web page [uri] in whatever handles it. */
  data class WebPage(val uri: String) : StoreOption()
}

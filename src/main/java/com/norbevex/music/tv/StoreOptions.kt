package com.norbevex.music.tv

import support.InstallerQuery

/**
 * Builds the ordered list of ways to install a package: store deeplinks,
 * installed store apps and a web page fallback.
 */
object StoreOptions {

  /** Store apps that are always considered first as candidates. */
  private val storePackages: List<String> = listOf("ir.huma.humastore", "com.sambazar")

  /** TV stores tried after the discovered and detected ones. */
  private val tvStorePackages: List<String> = listOf("com.farsitel.bazaar.tv", "ir.myket.tv", "ir.net_box.store")

  /** Installer packages that are never offered as a store of their own. */
  private val installerPackages: Set<String> = setOf(
    "com.google.android.packageinstaller",
    "com.android.packageinstaller",
    "com.android.shell",
    "adb",
  )

  /**
   * URI templates resolved to discover which store apps are on the device.
   * "%s" is replaced with the package id being installed.
   */
  private val storeUriTemplates: List<String> = listOf(
    "app://store.huma.ir?packageName=%s",
    "sambazar://open/%s",
  )
  /** Deeplink templates tried against every candidate store. */
  private val allUriTemplates: List<String> = storeUriTemplates + listOf(
    "myket://details?id=%s",
    "bazaar://details?id=%s",
    "market://details?id=%s",
  )

  fun buildOptions(
    self: String,
    device: InstallerQuery,
  ): List<StoreOption> {
    val options = mutableListOf<StoreOption>()
    val emitted = mutableSetOf<String>()

    // Discover what is actually on the device from known store deeplinks.
    // Prefer the detected installer package, then the known vendor stores.
    val detected = device.installerPackageName
    val candidates = findStorePackages(self, device)
      .sortedWith(compareByDescending<String> { it == detected })
    for (pkg in candidates) {
      // Known stores may offer an Installed option here; other discovered packages only get
      // deeplinks.
      addOption(emitted, self, device, options, pkg, pkg in storePackages)
    }

    // An installer that is neither already handled, a known store nor a system
    // installer is offered as an installed app only at the end.
    val unknownInstaller = detected?.takeIf {
      // Kept only for an unknown, not yet emitted installer, which gets its Installed
      // option last.
      it !in emitted && it !in storePackages && it !in tvStorePackages && it !in installerPackages
    }
    if (detected != null) {
      // For an unknown installer, Installed is held back here and added after the TV stores;
      // addOption ignores a package already emitted.
      addOption(emitted, self, device, options, detected, allowInstalled = unknownInstaller == null && detected !in installerPackages)
    }

    for (pkg in tvStorePackages) {
      addOption(emitted, self, device, options, pkg, true)
    }

    if (unknownInstaller != null && device.hasLaunchIntent(unknownInstaller)) {
      options.add(StoreOption.Installed(unknownInstaller))
    }

    // Cafe Bazaar website fallback
    val webUrl = String.format("https://cafebazaar.ir/app/%s", self)
    options.add(StoreOption.WebPage(webUrl))

    return options
  }

  private fun addOption(
    emitted: MutableSet<String>,
    self: String,
    device: InstallerQuery,
    options: MutableList<StoreOption>,
    pkg: String,
    allowInstalled: Boolean,
  ) {
    // The emitted set keeps each package to one pass, so no package gets duplicate options.
    if (!emitted.add(pkg)) return
    for (template in allUriTemplates) {
      // Every template is formatted with the package being installed, not with the store package.
      val uri = String.format(template, self)
      // One store can yield several deeplinks if it handles more than one scheme.
      if (device.canHandleUriWithPackage(uri, pkg)) {
        options.add(StoreOption.Deeplink(pkg, uri))
      }
    }
    if (allowInstalled && device.hasLaunchIntent(pkg)) {
      options.add(StoreOption.Installed(pkg))
    }
  }

  /**
   * Returns the known store packages plus any package that resolves one of
   * [storeUriTemplates] for [self], excluding [self] itself.
   */
  private fun findStorePackages(self: String, device: InstallerQuery): List<String> {
    // The known stores are always candidates, even when none of them is installed; addOption then
    // emits only what the device can open.
    val found = storePackages.toMutableList()
    for (template in storeUriTemplates) {
      val uri = String.format(template, self)
      for (pkg in device.queryHandlerPackages(uri)) {
        // Excluding self keeps the app being installed from being offered as its own store.
        if (pkg != self && pkg !in found) found.add(pkg)
      }
    }
    return found
  }
}

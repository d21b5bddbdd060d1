package com.norbevex.music.tv

import support.InstallerQuery

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Opens this app's page in an app store.
 *
 * The order of the options to try comes from [StoreOptions]; this module only turns each
 * [StoreOption] into an intent and fires it.
 */
class StoreLauncherModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "StoreLauncher"

  /** Answers the option builder's questions about the apps installed on this device. */
  private val device: InstallerQuery = object : InstallerQuery {
    // Package that installed this app, or null when it cannot be determined.
    override val installerPackageName: String?
      get() = runCatching {
        val pm = reactApplicationContext.packageManager
        val own = reactApplicationContext.packageName
        // From API 30 (R), getInstallSourceInfo replaces the deprecated getInstallerPackageName.
        // Either throwing yields null through runCatching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          pm.getInstallSourceInfo(own).installingPackageName
        } else {
          @Suppress("DEPRECATION") pm.getInstallerPackageName(own)
        }
      }.getOrNull()

    override fun canHandleUriWithPackage(uri: String, pkg: String): Boolean =
      runCatching {
        // Each query answers false or empty on any exception, so a failed lookup only rules that
        // option out.
        viewIntent(uri).setPackage(pkg).resolveActivity(reactApplicationContext.packageManager) != null
      }.getOrDefault(false)

    override fun queryHandlerPackages(uri: String): List<String> =
      runCatching {
        reactApplicationContext.packageManager
          .queryIntentActivities(viewIntent(uri), PackageManager.MATCH_DEFAULT_ONLY)
          .mapNotNull { it.activityInfo?.packageName }
      }.getOrDefault(emptyList())

    override fun hasLaunchIntent(pkg: String): Boolean =
      runCatching { launchIntent(pkg) != null }.getOrDefault(false)
  }

  /**
   * Tries each option in order and resolves whether any of them could be opened.
   */
  @ReactMethod
  fun openStore(promise: Promise) {
    val ok = runCatching {
      val options = StoreOptions.buildOptions(reactApplicationContext.packageName, device)
      // any() stops at the first option that starts. An option that throws or yields no intent
      // counts as failed, and the next one is tried.
      options.any { option ->
        runCatching {
          val intent = when (option) {
            is StoreOption.Deeplink -> viewIntent(option.uri).setPackage(option.packageName).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            is StoreOption.Installed -> launchIntent(option.packageName)
            is StoreOption.WebPage -> viewIntent(option.uri)
          }
          intent != null && start(intent)
        }.getOrDefault(false)
      }
    }.getOrDefault(false)
    // Always resolves true or false and never rejects.
    promise.resolve(ok)
  }

  private fun launchIntent(pkg: String): Intent? {
    val pm = reactApplicationContext.packageManager
    // Falls back to the leanback launcher intent for packages that only register a TV launcher
    // entry.
    return pm.getLaunchIntentForPackage(pkg) ?: pm.getLeanbackLaunchIntentForPackage(pkg)
  }

  private fun viewIntent(uri: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

  private fun start(intent: Intent): Boolean = try {
    // NEW_TASK is needed because the start comes from the application context, not an activity.
    reactApplicationContext.startActivity(intent.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    true
  } catch (_: Throwable) {
    false
  }
}

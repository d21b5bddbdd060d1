package com.norbevex.music.tv

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter

import support.InstallerQuery

import host.RecordingContext
import host.awaitPromise
import host.module

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreTest {
  private val app = RuntimeEnvironment.getApplication()
  private val self = app.packageName

  private fun openStore(): Any? {
    val store = RecordingContext(app).module<StoreLauncherModule>("StoreLauncher")
    return awaitPromise { store.openStore(it) }
  }

  @Test
  fun opensTheInstallersDeeplink() {
    val pm = shadowOf(app.packageManager)
    val bazaar = ComponentName("com.farsitel.bazaar.tv", "com.farsitel.bazaar.tv.Details")
    pm.addActivityIfNotPresent(bazaar)
    pm.addIntentFilterForActivity(bazaar, IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_DEFAULT)
      addDataScheme("bazaar")
    })
    pm.setInstallSourceInfo(self, "com.farsitel.bazaar.tv", "com.farsitel.bazaar.tv")
    assertEquals(true, openStore())
    val started = shadowOf(app).nextStartedActivity
    assertEquals("bazaar://details?id=$self", started.dataString)
    assertEquals("com.farsitel.bazaar.tv", started.`package`)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
  }

  @Test
  fun fallsBackToTheWebPageOrFails() {
    assertEquals(true, openStore())
    assertEquals("https://cafebazaar.ir/app/$self", shadowOf(app).nextStartedActivity.dataString)
    shadowOf(app).checkActivities(true)
    assertEquals(false, openStore())
  }

  /** A device whose apps each handle the URI schemes given, and whose launchable apps are [launchable]. */
  private class Device(
    override val installerPackageName: String?,
    private val schemes: Map<String, String>,
    private val launchable: Set<String> = schemes.keys,
  ) : InstallerQuery {
    override fun canHandleUriWithPackage(uri: String, pkg: String) = uri.startsWith("${schemes[pkg]}:")
    override fun hasLaunchIntent(pkg: String) = pkg in launchable
    override fun queryHandlerPackages(uri: String) = schemes.keys.filter { canHandleUriWithPackage(uri, it) }
  }

  @Test
  fun storeOptionsOrder() {
    val self = "com.norbevex.music.tv"
    val schemes = mapOf(
      "ir.huma.humastore" to "app", "com.sambazar" to "sambazar", "x.discovered" to "sambazar", self to "sambazar",
      "com.unknown.market" to "market", "com.farsitel.bazaar.tv" to "bazaar", "com.android.packageinstaller" to "market")
    assertEquals(
      listOf(
        StoreOption.Deeplink("ir.huma.humastore", "app://store.huma.ir?packageName=$self"),
        StoreOption.Installed("ir.huma.humastore"),
        StoreOption.Deeplink("com.sambazar", "sambazar://open/$self"),
        StoreOption.Installed("com.sambazar"),
        StoreOption.Deeplink("x.discovered", "sambazar://open/$self"),
        StoreOption.Deeplink("com.unknown.market", "market://details?id=$self"),
        StoreOption.Deeplink("com.farsitel.bazaar.tv", "bazaar://details?id=$self"),
        StoreOption.Installed("com.farsitel.bazaar.tv"),
        StoreOption.Installed("com.unknown.market"),
        StoreOption.WebPage("https://cafebazaar.ir/app/$self")),
      StoreOptions.buildOptions(self, Device("com.unknown.market", schemes)))

    val fromSambazar = StoreOptions.buildOptions(self, Device("com.sambazar", schemes))
    assertEquals(
      listOf(StoreOption.Deeplink("com.sambazar", "sambazar://open/$self"), StoreOption.Installed("com.sambazar")),
      fromSambazar.take(2))
    assertEquals(1, fromSambazar.count { it == StoreOption.Installed("com.sambazar") })

    assertFalse(StoreOption.Installed("com.android.packageinstaller") in
      StoreOptions.buildOptions(self, Device("com.android.packageinstaller", schemes)))
  }
}

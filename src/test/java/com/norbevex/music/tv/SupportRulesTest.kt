package com.norbevex.music.tv

import android.content.ComponentCallbacks2
import android.view.KeyEvent

import support.CacheLimits
import support.KeyEchoFilter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SupportRulesTest {
  @Test
  fun cacheLimits() {
    val gib = 1L shl 30
    assertNull(CacheLimits.forDevice(0, 96))
    assertNull(CacheLimits.forDevice(gib, 0))
    assertNull(CacheLimits.forDevice(2 * gib + 1, 96))
    val mb = 1024 * 1024
    assertEquals(CacheLimits(8 * mb, 128, 2 * mb, 4 * mb, mb), CacheLimits.forDevice(2 * gib, 64))
    assertEquals(
      listOf(false, true, true),
      listOf(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        .map { CacheLimits.shouldClear(it) })
  }

  @Test
  fun keyEchoFilter() {
    val filter = KeyEchoFilter()
    val down = KeyEvent.ACTION_DOWN
    val up = KeyEvent.ACTION_UP
    fun seen(vararg events: Triple<Int, Int, Long>, repeat: Int = 0) =
      events.map { (code, action, time) -> filter.accept(code, action, time, repeat) }
    val center = KeyEvent.KEYCODE_DPAD_CENTER
    val numpad = KeyEvent.KEYCODE_NUMPAD_ENTER
    // Other keys pass and change nothing.
    assertEquals(listOf(false, false), seen(Triple(center, down, 1000), Triple(KeyEvent.KEYCODE_DPAD_UP, down, 1010)))
    // A repeat of the passed press passes; the window's edge passes.
    assertEquals(listOf(false), seen(Triple(center, down, 1100), repeat = 1))
    assertEquals(listOf(false, false), seen(Triple(center, up, 1120), Triple(numpad, down, 1150)))
    // An echo's press is swallowed down to its up; the other key's up passes.
    assertEquals(listOf(true), seen(Triple(center, down, 1299)))
    assertEquals(listOf(true), seen(Triple(center, down, 1320), repeat = 1))
    assertEquals(listOf(false, true, false), seen(Triple(numpad, up, 1330), Triple(center, up, 1340), Triple(center, up, 1350)))
  }
}

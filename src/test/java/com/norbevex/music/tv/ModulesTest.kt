package com.norbevex.music.tv

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.WindowManager

import host.RecordingContext
import host.awaitPromise
import host.module

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val context = RecordingContext(app)
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /** What JS received, each event as "name {payload}". */
  private fun events() = context.events.map { (name, data) -> "$name ${data ?: ""}".trim() }.also { context.events.clear() }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun keepAwakeFollowsTheRequest() {
    val keepAwake = context.module<KeepAwakeModule>("KeepAwake")
    fun screenKeptOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    keepAwake.setEnabled(true)
    assertEquals(false, screenKeptOn())
    context.onHostResume(activity)
    assertEquals(true, screenKeptOn())
    keepAwake.setEnabled(false)
    assertEquals(false, screenKeptOn())
    keepAwake.setEnabled(true)
    keepAwake.invalidate()
    assertEquals(false, screenKeptOn())
  }

  @Test
  fun voiceThroughTheSystemActivity() {
    val voice = context.module<SpeechRecognizerModule>("SpeechRecognizer")
    voice.start("fa-IR")
    idle()
    assertEquals(listOf("onSpeechError {code=5.0}"), events())

    context.onHostResume(activity)
    voice.start("fa-IR")
    idle()
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(49321, started.requestCode)
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
    assertEquals("fa-IR", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    assertTrue(started.intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false))

    fun result(code: Int, vararg texts: String, request: Int = 49321) = context.onActivityResult(
      activity, request, code, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(*texts)))
    result(Activity.RESULT_OK, " salam ")
    result(Activity.RESULT_OK)
    result(Activity.RESULT_CANCELED)
    result(Activity.RESULT_OK, "other", request = 7)
    assertEquals(listOf("onSpeechResult {text=salam}", "onSpeechError {code=7.0}", "onSpeechEnd"), events())
  }

  @Test
  fun voiceInApp() {
    val voice = context.module<SpeechRecognizerModule>("SpeechRecognizer")
    assertEquals(false, awaitPromise { voice.isAvailable(it) })
    val service = ComponentName("com.example.voice", "com.example.voice.Recognizer")
    shadowOf(app.packageManager).addServiceIfNotPresent(service)
    shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    assertEquals(true, awaitPromise { voice.isAvailable(it) })

    voice.startInApp("fa-IR")
    idle()
    val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
    val recognizer = shadowOf(first)
    assertEquals("fa-IR", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    fun results(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
    listenerOf(first)!!.onBeginningOfSpeech()
    recognizer.triggerOnPartialResults(results("sal"))
    recognizer.triggerOnResults(results("salam"))
    recognizer.triggerOnEndOfSpeech()
    recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
    assertEquals(
      listOf("onSpeechStart", "onSpeechPartial {text=sal}", "onSpeechResult {text=salam}", "onSpeechEnd", "onSpeechError {code=7.0}"),
      events())

    voice.startInApp("fa-IR")
    idle()
    val second = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
    assertTrue(second !== first && recognizer.isDestroyed && listenerOf(first) == null)
    voice.cancelInApp()
    idle()
    assertTrue(shadowOf(second).isDestroyed)
  }

  /** The listener that the recognizer would call back, as the shadow holds it. */
  private fun listenerOf(recognizer: SpeechRecognizer): RecognitionListener? {
    val state = ShadowSpeechRecognizer::class.java.getDeclaredMethod("getState").apply { isAccessible = true }
      .invoke(shadowOf(recognizer))
    return state.javaClass.getDeclaredField("recognitionListener").apply { isAccessible = true }.get(state) as RecognitionListener?
  }
}

/*
 * Bridges Android speech recognition to JS in two ways: an activity-based flow that launches the
 * system recognizer and reads its result in onActivityResult, and an in-app flow that drives one
 * SpeechRecognizer held in a field. All recognizer work is posted to a main-thread handler, so the
 * field is only touched from that thread. Callbacks from the engine pass through ListenerCallback,
 * and every event goes out through emit, which drops it when no React instance is active.
 */
package com.norbevex.music.tv

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Native wrapper around Android speech recognition. [start] launches the system recognizer
 * activity and reports its result; [startInApp] drives a SpeechRecognizer directly from the
 * application context. Events are forwarded to JS via the generic RCTDeviceEventEmitter bridge:
 *
 *   onSpeechStart / onSpeechPartial / onSpeechResult / onSpeechEnd / onSpeechError
 *
 * Payloads carry a single `text` string or, for errors, a numeric `code` matching
 * SpeechRecognizer.ERROR_* (e.g. 7 = NO_MATCH, 13 = LANGUAGE_UNAVAILABLE).
 */
class SpeechRecognizerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {

  /**
   * Registering here is what lets onActivityResult see the result of start; invalidate unregisters
   * it.
   */
  init {
    reactContext.addActivityEventListener(this)
  }

  /**
   * The in-app engine is created, started, stopped and destroyed only through posts to this
   * handler, keeping those calls on the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * The current in-app session, or null when none; set in startInApp and cleared only by
   * releaseRecognizer.
   */
  private var recognizer: SpeechRecognizer? = null

  override fun getName(): String = "SpeechRecognizer"

  /** True when this device has any speech-recognition engine. */
  @ReactMethod
  fun isAvailable(promise: Promise) {
    try {
      promise.resolve(SpeechRecognizer.isRecognitionAvailable(reactApplicationContext))
    } catch (e: Exception) {
      // An exception is reported as "not available" rather than rejecting the promise.
      promise.resolve(false)
    }
  }

  /** Launches the system recognizer activity in the given locale; the result arrives in [onActivityResult]. */
  @ReactMethod
  fun start(locale: String) {
    mainHandler.post {
      try {
        val activity = currentActivity
        // With no foreground activity there is nothing to launch from, so JS gets ERROR_CLIENT
        // instead.
        if (activity == null) {
          val payload = Arguments.createMap().apply { putInt("code", SpeechRecognizer.ERROR_CLIENT) }
          emit("onSpeechError", payload)
          return@post
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
          putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
          putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
          putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, reactApplicationContext.packageName)
          putExtra(RecognizerIntent.EXTRA_PROMPT, "\u0628\u06af\u0648\u06cc\u06cc\u062f\u2026")
          putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }
        // onActivityResult ignores any result whose request code differs from this one.
        activity.startActivityForResult(intent, 49321)
      } catch (e: ActivityNotFoundException) {
        val payload = Arguments.createMap().apply { putInt("code", SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) }
        emit("onSpeechError", payload)
      } catch (e: Throwable) {
        Log.w("AparatVoice", "start failed: ${e.message}")
        val payload = Arguments.createMap().apply { putInt("code", SpeechRecognizer.ERROR_CLIENT) }
        emit("onSpeechError", payload)
      }
    }
  }

  /** Starts an in-app capture session in the given BCP-47 locale. Any previous session is released first. */
  @ReactMethod
  fun startInApp(locale: String) {
    mainHandler.post {
      try {
        // Releasing first keeps at most one engine alive and detaches the old listener, so it can
        // no longer emit events.
        releaseRecognizer()
        val sr = SpeechRecognizer.createSpeechRecognizer(reactApplicationContext).also {
          recognizer = it
        }
        sr.setRecognitionListener(ListenerCallback(this))

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
          putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
          putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
          putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
          // Only the first candidate is ever read by textOf, so one result is enough.
          putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
          putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, reactApplicationContext.packageName)
        }
        Log.i("AparatVoice", "startListening locale=$locale")
        sr.startListening(intent)
      } catch (e: Exception) {
        // If startListening throws, the new engine stays in the field until the next startInApp,
        // cancelInApp or invalidate releases it.
        Log.w("AparatVoice", "startInApp failed: ${e.message}")
        val payload = Arguments.createMap().apply { putInt("code", SpeechRecognizer.ERROR_CLIENT) }
        emit("onSpeechError", payload)
      }
    }
  }

  /** No-op for the activity-based flow. */
  @ReactMethod
  fun stop() {}

  /** Asks the engine to finish and deliver a final result as soon as it notices silence. */
  @ReactMethod
  fun stopInApp() {
    mainHandler.post {
      Log.i("AparatVoice", "stopListening")
      // Does nothing when no in-app session exists.
      recognizer?.stopListening()
    }
  }

  /** No-op for the activity-based flow. */
  @ReactMethod
  fun cancel() {}

  /** Tears down the engine immediately without awaiting a result. */
  @ReactMethod
  fun cancelInApp() {
    mainHandler.post { releaseRecognizer() }
  }

  /**
   * The field is cleared and the listener detached before cancel and destroy, so no further
   * callbacks reach JS from this engine; a second call returns early.
   */
  private fun releaseRecognizer() {
    val sr = recognizer ?: return
    Log.i("AparatVoice", "cancel")
    recognizer = null
    sr.setRecognitionListener(null)
    sr.cancel()
    sr.destroy()
  }

  // Event-emitter bookkeeping called from JS; nothing to do natively.
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}

  /**
   * Takes the first result, trimmed: for example ["  hello "] emits onSpeechResult with "hello".
   * Empty text with RESULT_OK means no match, reported as ERROR_NO_MATCH; any other outcome, such
   * as the user backing out, emits onSpeechEnd without a payload.
   */
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode != 49321) return
    val text = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.trim() ?: ""
    if (text.isNotEmpty()) {
      emit("onSpeechResult", Arguments.createMap().apply { putString("text", text) })
    } else if (resultCode == Activity.RESULT_OK) {
      emit("onSpeechError", Arguments.createMap().apply { putInt("code", SpeechRecognizer.ERROR_NO_MATCH) })
    } else {
      emit("onSpeechEnd", null)
    }
  }

  override fun onNewIntent(intent: Intent) {}

  override fun invalidate() {
    reactApplicationContext.removeActivityEventListener(this)
    // The release is posted to the main handler like every other recognizer access.
    mainHandler.post { releaseRecognizer() }
    super.invalidate()
  }

  private fun emit(event: String, payload: WritableMap?) {
    // Events are dropped while no React instance is active, and bridge failures are logged rather
    // than thrown.
    if (!reactApplicationContext.hasActiveReactInstance()) return
    try {
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(event, payload)
    } catch (e: Exception) {
      Log.w("AparatVoice", "emit $event dropped: ${e.message}")
    }
  }

  private fun emitText(event: String, results: Bundle?) {
    emit(event, Arguments.createMap().apply { putString("text", textOf(results)) })
  }

  /**
   * Returns the first candidate untrimmed, or an empty string when the bundle or the list is
   * missing or empty.
   */
  private fun textOf(results: Bundle?): String {
    val list = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
    return list?.firstOrNull() ?: ""
  }

  private class ListenerCallback(private val module: SpeechRecognizerModule) : RecognitionListener {

    override fun onReadyForSpeech(params: Bundle?) {
      Log.i("AparatVoice", "onReadyForSpeech")
    }

    override fun onBeginningOfSpeech() {
      Log.i("AparatVoice", "onBeginningOfSpeech")
      // JS hears onSpeechStart when speech begins, not when the engine becomes ready.
      module.emit("onSpeechStart", null)
    }

    override fun onRmsChanged(rmsdB: Float) {}

    override fun onBufferReceived(buffer: ByteArray?) {
      Log.i("AparatVoice", "onBufferReceived ${buffer?.size ?: 0} bytes")
    }

    override fun onEndOfSpeech() {
      Log.i("AparatVoice", "onEndOfSpeech")
      module.emit("onSpeechEnd", null)
    }

    override fun onError(error: Int) {
      Log.w("AparatVoice", "onError $error")
      // The engine's error code is forwarded unchanged.
      module.emit("onSpeechError", Arguments.createMap().apply { putInt("code", error) })
    }

    override fun onResults(results: Bundle?) {
      // This text is used only for the log line; emitText reads the bundle again for the event.
      val text = module.textOf(results)
      Log.i("AparatVoice", "onResults (${text.length} chars)")
      module.emitText("onSpeechResult", results)
    }

    override fun onPartialResults(partialResults: Bundle?) {
      val text = module.textOf(partialResults)
      Log.i("AparatVoice", "onPartialResults (${text.length} chars)")
      module.emitText("onSpeechPartial", partialResults)
    }

    override fun onEvent(eventType: Int, params: Bundle?) {}
  }
}

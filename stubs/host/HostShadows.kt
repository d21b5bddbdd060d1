// Stand-ins for React Native's native layer and its bridge, which cannot run on the host JVM:
// Robolectric shadows (registered in robolectric.properties), a context that records what JS would
// receive, and the bridge's part in creating native modules and passing a Promise.
package host

import android.content.Context

import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** SoLoader.init(context, mapping): test mode, and React Native's feature flags at their Java defaults. */
@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic @Implementation
    fun init(context: Context, mapping: ExternalSoMapping?) {
      SoLoader.setInTestMode()
      ReactNativeFeatureFlagsForTests.setUp()
    }
  }
}

/** Arguments.createMap()/createArray(): React Native's Java-only maps in place of its JNI ones. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
  }
}

/** The JS side of the bridge: a context whose instance is active and whose event emitter records. */
class RecordingContext(base: Context) : BridgeReactContext(base) {
  val events = mutableListOf<Pair<String, Any?>>()
  override fun hasActiveReactInstance() = true
  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    object : DeviceEventManagerModule.RCTDeviceEventEmitter {
      override fun emit(eventName: String, data: Any?) { events += eventName to data }
    } as T
}

/** The packages that React Native asks the host for when it starts. */
@Suppress("UNCHECKED_CAST")
fun packagesOf(host: ReactNativeHost): List<ReactPackage> =
  ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    .invoke(host) as List<ReactPackage>

/** The native modules that the app's packages create for this context (React Native's own load lazily). */
fun RecordingContext.nativeModules(): List<NativeModule> =
  packagesOf((baseContext as ReactApplication).reactNativeHost).filter { it !is BaseReactPackage }
    .flatMap { it.createNativeModules(this) }

/** The native module [name] as the app's packages create it for this context. */
@Suppress("UNCHECKED_CAST")
fun <T : NativeModule> RecordingContext.module(name: String): T = nativeModules().first { it.name == name } as T

/** Calls a @ReactMethod with a Promise, as the bridge does, and waits for the value it resolves. */
fun awaitPromise(call: (Promise) -> Unit): Any? {
  val result = CompletableFuture<Any?>()
  call(PromiseImpl({ result.complete(it[0]) }, { result.completeExceptionally(AssertionError(it.toList())) }))
  return result.get(10, TimeUnit.SECONDS)
}

package support

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.norbevex.music.tv.KeepAwakeModule
import com.norbevex.music.tv.SpeechRecognizerModule
import com.norbevex.music.tv.StoreLauncherModule
import com.norbevex.music.tv.TvChannelsModule

/** A package of the native modules that [create] makes, with no view managers. */
abstract class ModulesPackage(
  private val create: (ReactApplicationContext) -> List<NativeModule>,
) : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = create(reactContext)

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}

class KeepAwakePackage : ModulesPackage({ listOf(KeepAwakeModule(it)) })

class SpeechRecognizerPackage : ModulesPackage({ listOf(SpeechRecognizerModule(it)) })

class StoreLauncherPackage : ModulesPackage({ listOf(StoreLauncherModule(it)) })

class TvChannelsPackage : ModulesPackage({ listOf(TvChannelsModule(it)) })

// The modules of the packages below are not part of this source, and nothing in it says what they
// offer: these packages create no module.
class DeviceInfoPackage : ModulesPackage({ emptyList() })

class KeyEventPackage : ModulesPackage({ emptyList() })

class AppExitPackage : ModulesPackage({ emptyList() })

class ImageCachePackage : ModulesPackage({ emptyList() })

class MediaSessionPackage : ModulesPackage({ emptyList() })

class VoiceSearchPackage : ModulesPackage({ emptyList() })

package support

/** The questions about this device's apps that the store options are built from. */
interface InstallerQuery {
  /** Package that installed this app, or null when it cannot be determined. */
  val installerPackageName: String?

  fun canHandleUriWithPackage(uri: String, pkg: String): Boolean

  fun hasLaunchIntent(pkg: String): Boolean

  fun queryHandlerPackages(uri: String): List<String>
}

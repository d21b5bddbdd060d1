package common

import com.norbevex.music.tv.R

/** The app's logo, stored as the TV channel's logo. */
object LogoRes {
  val logo: Int = R.drawable.logo
}

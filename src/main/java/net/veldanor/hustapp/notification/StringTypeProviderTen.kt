package net.veldanor.hustapp.notification

import Kg.a_2
import Lg.K_2
import Sg.q_2

/**
 * Passes the String class; String has no primitive form to choose.
 */
internal object StringTypeProviderTen : a_2 {
  override fun invoke(): q_2 = K_2.o(String::class.java)
}

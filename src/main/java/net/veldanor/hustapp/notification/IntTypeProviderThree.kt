package net.veldanor.hustapp.notification

import Kg.a_2
import Lg.K_2
import Sg.q_2

/**
 * Passes the primitive int class, not the boxed Integer class.
 */
internal object IntTypeProviderThree : a_2 {
  override fun invoke(): q_2 = K_2.o(Int::class.javaPrimitiveType)
}

package net.veldanor.hustapp.notification

import Kg.a_2
import Lg.K_2
import Sg.q_2

/**
 * Passes the primitive boolean class, not the boxed Boolean class.
 */
internal object BooleanTypeProviderTwo : a_2 {
  override fun invoke(): q_2 =
    K_2.o(Boolean::class.javaPrimitiveType)
}

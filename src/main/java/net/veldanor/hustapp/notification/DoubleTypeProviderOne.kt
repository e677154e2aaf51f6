package net.veldanor.hustapp.notification

import Kg.a_2
import Lg.K_2
import Sg.q_2

/**
 * Passes the primitive double class, not the boxed Double class.
 */
internal object DoubleTypeProviderOne : a_2 {
  override fun invoke(): q_2 =
    K_2.o(Double::class.javaPrimitiveType)
}

package net.veldanor.hustapp.notification

import Kg.a_2
import Lg.K_2
import Sg.q_2

/**
 * Calls K_2.f here, unlike the K_2.o used by the other providers.
 */
internal object ChannelOptionsTypeProvider : a_2 {
  override fun invoke(): q_2 = K_2.f(ChannelOptions::class.java)
}

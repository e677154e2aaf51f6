package net.veldanor.hustapp.notification

import Kg.a_2
import Lg.K_2
import Sg.q_2
import me.u_2

/**
 * Passes the u_2 class, the interface PermissionRequestCallback implements.
 */
internal object ExternalTypeProvider : a_2 {
  override fun invoke(): q_2 = K_2.o(u_2::class.java)
}

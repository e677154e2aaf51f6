/*
 * Returns, when invoked, a non-nullable KType built from the u_2 class by Reflection.typeOf.
 */
package net.veldanor.hustapp.notification

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType
import me.u_2

internal object ExternalTypeProvider : () -> KType {
  override fun invoke(): KType = Reflection.typeOf(u_2::class.java)
}

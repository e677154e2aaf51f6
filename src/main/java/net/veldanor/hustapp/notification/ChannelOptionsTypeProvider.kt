package net.veldanor.hustapp.notification

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

/**
 * Calls Reflection.nullableTypeOf here, unlike the Reflection.typeOf used by the other providers.
 */
internal object ChannelOptionsTypeProvider : () -> KType {
  override fun invoke(): KType = Reflection.nullableTypeOf(ChannelOptions::class.java)
}

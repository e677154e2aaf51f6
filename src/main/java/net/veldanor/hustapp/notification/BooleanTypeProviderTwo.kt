/*
 * When invoked, returns a non-nullable KType for primitive Boolean through Reflection.typeOf.
 */
package net.veldanor.hustapp.notification

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

internal object BooleanTypeProviderTwo : () -> KType {
  override fun invoke(): KType =
    Reflection.typeOf(Boolean::class.javaPrimitiveType)
}

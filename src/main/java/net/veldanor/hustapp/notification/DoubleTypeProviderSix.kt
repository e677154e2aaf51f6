/*
 * When invoked, returns a non-nullable KType for primitive Double via Reflection.
 */
package net.veldanor.hustapp.notification

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

internal object DoubleTypeProviderSix : () -> KType {
  override fun invoke(): KType =
    Reflection.typeOf(Double::class.javaPrimitiveType)
}

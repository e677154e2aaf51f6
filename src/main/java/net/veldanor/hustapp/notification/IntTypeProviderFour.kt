/*
 * Invoking it yields the non-nullable KType for primitive Int, built by Reflection.
 */
package net.veldanor.hustapp.notification

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

internal object IntTypeProviderFour : () -> KType {
  override fun invoke(): KType = Reflection.typeOf(Int::class.javaPrimitiveType)
}

/*
 * When invoked, returns a non-nullable KType for String through Reflection.typeOf.
 */
package net.veldanor.hustapp.notification

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

internal object StringTypeProviderFive : () -> KType {
  override fun invoke(): KType = Reflection.typeOf(String::class.java)
}

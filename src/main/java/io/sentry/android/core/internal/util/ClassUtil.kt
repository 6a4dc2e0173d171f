/*
 * Static helpers read protobuf extensions from extendable messages, returning null when the
 * extension is unset or the index is past the last value, and name the runtime class of a key
 * event callback.
 */
package io.sentry.android.core.internal.util

import android.view.KeyEvent
import kotlin.reflect.jvm.internal.impl.protobuf.GeneratedMessageLite

abstract class ClassUtil {
    companion object {
        /**
         * Checks hasExtension first, so an unset extension yields null instead of what
         * getExtension returns for it.
         */
        @JvmStatic
        fun <M : GeneratedMessageLite.ExtendableMessage<M>, T> GeneratedMessageLite.ExtendableMessage<M>.getExtensionOrNull(
            extension: GeneratedMessageLite.GeneratedExtension<M, T>
        ): T? = if (hasExtension(extension)) getExtension(extension) else null

        /* Returns the repeated extension value at index, or null if the index is past the last value. */
        @JvmStatic
        fun <M : GeneratedMessageLite.ExtendableMessage<M>, T> GeneratedMessageLite.ExtendableMessage<M>.getExtensionOrNull(
            extension: GeneratedMessageLite.GeneratedExtension<M, List<T>>,
            index: Int,
        ): T? {
            return if (index < getExtensionCount(extension)) {
                getExtension(extension, index)
            } else {
                null
            }
        }

        @JvmStatic
        fun getClassName(v: KeyEvent.Callback?): String? {
            return if (v == null) {
                null
            } else {
                // Anonymous and local classes have no canonical name, so the simple name is used
                // for them.
                v.javaClass.canonicalName ?: v.javaClass.simpleName
            }
        }
    }
}

/*
 * Builds AnyFunc adapters that let plain Kotlin functions run on untyped argument lists. Each
 * adapter first checks the argument count, throwing RunError.BadNumberOfArguments on a mismatch.
 * It then converts every argument to the expected type, throwing
 * RunError.ParameterConversionFailure with the argument index and target type name when conversion
 * yields null. Only after that does it call the wrapped function. The one-argument adapters return
 * null for a null argument without calling it.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import fi.selbenix.maggio.library.n3k.RunError
import fi.selbenix.maggio.library.n3k.asDouble

/**
 * The converter only sees non-null arguments; In0 is reified so its class name can appear in the
 * failure error.
 */
internal inline fun <reified In0 : Any, Out> makeFunc1(crossinline convert0: (Any?) -> In0?, noinline f: (In0) -> Out): AnyFunc {
    return object : AnyFunc {
        override fun run(parameters: List<Any?>): Any? {
            if (parameters.size != 1) {
                throw RunError.BadNumberOfArguments(expected = 1, actual = parameters.size)
            }
            if (parameters[0] == null) {
                return null
            }

            val arg0 = convert0(parameters[0])
                ?: throw RunError.ParameterConversionFailure(0, parameters[0], In0::class.toString())

            return f(arg0)
        }
    }
}

/**
 * Unlike the one-argument adapters, null arguments are handed to the converters, so a null becomes
 * a conversion failure unless a converter maps it to a value.
 */
inline fun <reified In0 : Any, reified In1 : Any, Out> makeFunc2(
    noinline convert0: (Any?) -> In0?,
    noinline convert1: (Any?) -> In1?,
    noinline f: (In0, In1) -> Out
): AnyFunc {
    return object : AnyFunc {
        override fun run(parameters: List<Any?>): Any? {
            if (parameters.size != 2) {
                throw RunError.BadNumberOfArguments(expected = 2, actual = parameters.size)
            }

            val arg0 = convert0(parameters[0])
                ?: throw RunError.ParameterConversionFailure(0, parameters[0], In0::class.toString())
            val arg1 = convert1(parameters[1])
                ?: throw RunError.ParameterConversionFailure(1, parameters[1], In1::class.toString())

            return f(arg0, arg1)
        }
    }
}

// Ints pass through; other numeric values are converted via their double value and truncated.
internal fun Any?.numberAsInt() = when(this) {
    is Int -> this
    // A null receiver stays null instead of going through asDouble.
    null -> null
    else -> this.asDouble()?.toInt()
}

/**
 * Both arguments go through asDouble; a null argument reaches the elvis and is reported as a
 * conversion failure, not returned as null.
 */
internal fun wrapDoubleDoubleDoubleFunc2(f: (Double, Double) -> Any?): AnyFunc {
    return object : AnyFunc {
        override fun run(parameters: List<Any?>): Any? {
            if (parameters.size != 2) {
                throw RunError.BadNumberOfArguments(
                    expected = 2,
                    actual = parameters.size
                )
            }

            val param0 = parameters[0]?.asDouble()
                ?: throw RunError.ParameterConversionFailure(0, parameters[0], Double::class.toString())

            val param1 = parameters[1]?.asDouble()
                ?: throw RunError.ParameterConversionFailure(1, parameters[1], Double::class.toString())

            return f(param0, param1)
        }
    }
}

/**
 * Has the same shape as wrapDoubleDoubleDoubleFunc2 but takes one argument, and a null argument
 * short-circuits to null.
 */
internal fun wrapDoubleDoubleFunc1(f: (Double) -> Any?): AnyFunc {
    return object : AnyFunc {
        override fun run(parameters: List<Any?>): Any? {
            if (parameters.size != 1) {
                throw RunError.BadNumberOfArguments(
                    expected = 1,
                    actual = parameters.size
                )
            }

            if (parameters[0] == null) {
                return null
            }

            // If asDouble returns null for a value it cannot read as a number, that is reported as
            // a failure for argument 0.
            val param = parameters[0]?.asDouble()
                ?: throw RunError.ParameterConversionFailure(0, parameters[0], Double::class.toString())

            return f(param)
        }
    }
}

fun wrapIntBoolFunc1(f: (Int) -> Any?): AnyFunc {
    return object : AnyFunc {
        override fun run(parameters: List<Any?>): Any? {
            if (parameters.size != 1) {
                throw RunError.BadNumberOfArguments(
                    expected = 1,
                    actual = parameters.size
                )
            }

            if (parameters[0] == null) {
                return null
            }

            // Only an actual Int is accepted; a Long, or a Double such as 2.0, is rejected rather
            // than converted, unlike numberAsInt.
            val param0 = when(parameters[0]) {
                is Int -> parameters[0] as Int
                else -> null
            } ?:
               throw RunError.ParameterConversionFailure(0, parameters[0], Int::class.toString())

            return f(param0)
        }
    }
}

fun wrapStringStringFunc1(f: (String) -> Any?): AnyFunc {
    return object : AnyFunc {
        override fun run(parameters: List<Any?>): Any? {
            if (parameters.size != 1) {
                throw RunError.BadNumberOfArguments(
                    expected = 1,
                    actual = parameters.size
                )
            }

            if (parameters[0] == null) {
                return null
            }

            // Only String instances pass; other values, even ones with a text form, fail with
            // index 0.
            val param0 = when(parameters[0]) {
                is String -> parameters[0] as String
                else -> null
            } ?:
            throw RunError.ParameterConversionFailure(0, parameters[0], String::class.toString())

            return f(param0)
        }
    }
}

/*
 * Builds the table of built-in names that scripts can look up: color constants, boolean literals,
 * platform and version values, macros, and callable functions. `makeStandardFunctionsMap`
 * assembles the entries, and `makeStandardFunctions` wraps them in a `MapNamespace`. Each inline
 * function first checks its argument count and throws `BadNumberOfArguments` on a mismatch. Most
 * of them then return null for a nil argument and cast the rest, throwing
 * `ParameterConversionFailure` with the argument index when the cast fails. The environment is
 * consulted once while the map is built for `isSignedIn`, but the `lowercase` and `uppercase`
 * lambdas read its locale on every call.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.n3k.functions.areSameDay
import fi.selbenix.maggio.library.n3k.functions.colorLightDarkFunc
import fi.selbenix.maggio.library.n3k.functions.colorSingleFunc
import fi.selbenix.maggio.library.n3k.functions.colorWithAlphaFunc
import fi.selbenix.maggio.library.n3k.functions.getAttrFunc
import fi.selbenix.maggio.library.n3k.functions.isEmptyFunc
import fi.selbenix.maggio.library.n3k.functions.isNilFunc
import fi.selbenix.maggio.library.n3k.functions.isSameYear
import fi.selbenix.maggio.library.n3k.functions.isToday
import fi.selbenix.maggio.library.n3k.functions.lengthFunc
import fi.selbenix.maggio.library.n3k.functions.numberAsInt
import fi.selbenix.maggio.library.n3k.functions.roundFunc
import fi.selbenix.maggio.library.n3k.functions.textAlignmentFunc
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleDoubleFunc2
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapIntBoolFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapStringStringFunc1
import fi.selbenix.maggio.library.n3k.functions.zeroPadFunc
import fi.selbenix.maggio.library.n3k.macros.DateFormat
import fi.selbenix.maggio.library.n3k.macros.Filter
import fi.selbenix.maggio.library.n3k.macros.If
import fi.selbenix.maggio.library.n3k.macros.LastWhere
import fi.selbenix.maggio.library.n3k.macros.OptMap

import java.util.Date

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Each call builds a fresh map, so a namespace reflects the environment as it was at the moment it
 * was made.
 */
fun makeStandardFunctions(environment: FunctionEnvironment): MapNamespace {
    return MapNamespace(makeStandardFunctionsMap(environment))
}

/**
 * `environment.isSignedIn()` is evaluated here, so the map stores a fixed Boolean rather than a
 * function; a later sign-in change appears only in a newly built map. The `isOdd` test uses `!=
 * 0`, so negative odd numbers also count: -3 % 2 is -1, which is not 0.
 */
fun makeStandardFunctionsMap(environment: FunctionEnvironment): Map<String, Any?> {
    // Colors are written as `Long` literals and then narrowed with `toInt()`, because a hex value
    // with FF in the top byte is larger than `Int.MAX_VALUE`. Narrowing keeps the low 32 bits and
    // yields a negative `Int`, for example 0xFF_FF_00_00L becomes -65536.
    return mapOf(
        "clearColor" to DisplayColorVariants.clear,
        "amberColor" to DisplayColorVariants.single(0xFF_FF_BF_00L.toInt()),
        "azureColor" to DisplayColorVariants.single(0xFF_00_7F_FFL.toInt()),
        "blueColor" to DisplayColorVariants.single(0xFF_00_00_FFL.toInt()),
        "blackColor" to DisplayColorVariants.single(0xFF_00_00_00L.toInt()),
        "cadmiumColor" to DisplayColorVariants.single(0xFF_E3_00_22L.toInt()),
        "celadonColor" to DisplayColorVariants.single(0xFF_AC_E1_AFL.toInt()),
        "cyanColor" to DisplayColorVariants.single(0xFF_00_FF_FFL.toInt()),
        "greenColor" to DisplayColorVariants.single(0xFF_00_FF_00L.toInt()),
        "indigoColor" to DisplayColorVariants.single(0xFF_4B_00_82L.toInt()),
        "lavenderColor" to DisplayColorVariants.single(0xFF_F4_BB_FFL.toInt()),
        "limeColor" to DisplayColorVariants.single(0xFF_BF_FF_00L.toInt()),
        "magentaColor" to DisplayColorVariants.single(0xFF_FF_00_FFL.toInt()),
        "orangeColor" to DisplayColorVariants.single(0xFF_FF_A5_00L.toInt()),
        "pinkColor" to DisplayColorVariants.single(0xFF_FF_C0_CBL.toInt()),
        "redColor" to DisplayColorVariants.single(0xFF_FF_00_00L.toInt()),
        "violetColor" to DisplayColorVariants.single(0xFF_EE_82_EEL.toInt()),
        "whiteColor" to DisplayColorVariants.single(0xFF_FF_FF_FFL.toInt()),
        "yellowColor" to DisplayColorVariants.single(0xFF_FF_FF_00L.toInt()),
        "false" to false,
        "true" to true,
        "platform" to "Android",
        "version" to 202602025,
        "dateFormat" to DateFormat,
        "filter" to Filter.INSTANCE,
        "if" to If.INSTANCE,
        "lastWhere" to LastWhere.INSTANCE,
        "optMap" to OptMap.INSTANCE,
        "areSameDay" to object : AnyFunc {
            // Needs exactly two dates. Unlike the one-argument functions below, it has no nil
            // pass-through: a null fails the `as? Date` cast and is reported as a conversion
            // failure.
            override fun run(list: List<Any?>): Any? {
                if (list.size != 2) {
                    throw RunError.BadNumberOfArguments(2, list.size)
                }
                // The index passed to the error, 0 here and 1 below, tells the caller which
                // argument was rejected. The expected type is given as the string form of
                // `Date::class`.
                val first = list[0] as? Date
                    ?: throw RunError.ParameterConversionFailure(0, list[0], Date::class.toString())
                val second = list[1] as? Date
                    ?: throw RunError.ParameterConversionFailure(1, list[1], Date::class.toString())
                return areSameDay(first, second)
            }
        },
        "ceil" to wrapDoubleDoubleFunc1(::ceil),
        "color" to colorSingleFunc,
        "colorLightDark" to colorLightDarkFunc,
        "colorWithAlpha" to colorWithAlphaFunc,
        // Passes nil through, otherwise converts the argument to a double
        "double" to object : AnyFunc {
            // A null from `asDouble()` means the value could not be converted. The safe call is
            // always reached with a non-null value, because the nil case has already returned.
            override fun run(list: List<Any?>): Any? {
                if (list.size != 1) {
                    throw RunError.BadNumberOfArguments(1, list.size)
                }
                if (list[0] == null) {
                    return null
                }
                val number = list[0]?.asDouble()
                    ?: throw RunError.ParameterConversionFailure(0, list[0], Double::class.toString())
                return number.toDouble()
            }
        },
        "floor" to wrapDoubleDoubleFunc1(::floor),
        "font" to object : AnyFunc {
            // Only validates the argument: a `String` is returned unchanged, nil passes through,
            // and any other value, such as 12, raises `ParameterConversionFailure(0, 12, …)`.
            override fun run(list: List<Any?>): Any? {
                if (list.size != 1) {
                    throw RunError.BadNumberOfArguments(1, list.size)
                }
                if (list[0] == null) {
                    return null
                }
                val font = list[0] as? String
                    ?: throw RunError.ParameterConversionFailure(0, list[0], String::class.toString())
                return font
            }
        },
        "getAttr" to getAttrFunc,
        "int" to object : AnyFunc {
            // Conversion goes through `numberAsInt()`, and a null result from it means the value
            // is not convertible. The nil argument itself has already returned null, so a nil
            // input does not become an error.
            override fun run(list: List<Any?>): Any? {
                if (list.size != 1) {
                    throw RunError.BadNumberOfArguments(1, list.size)
                }
                if (list[0] == null) {
                    return null
                }
                val number = list[0].numberAsInt()
                    ?: throw RunError.ParameterConversionFailure(0, list[0], Int::class.toString())
                // Returns `number.toInt()` from what `numberAsInt()` produced, so the script
                // always receives a Kotlin `Int`.
                return number.toInt()
            }
        },
        "isEmpty" to isEmptyFunc(),
        "isEven" to wrapIntBoolFunc1 { me: Int -> me % 2 == 0 },
        "isNil" to isNilFunc(),
        "isOdd" to wrapIntBoolFunc1 { me: Int -> me % 2 != 0 },
        "isSameYear" to object : AnyFunc {
            // Takes a single date and hands the comparison to `isSameYear`. Unlike `areSameDay`, a
            // nil argument yields nil rather than an error.
            override fun run(list: List<Any?>): Any? {
                if (list.size != 1) {
                    throw RunError.BadNumberOfArguments(1, list.size)
                }
                if (list[0] == null) {
                    return null
                }
                val date = list[0] as? Date
                    ?: throw RunError.ParameterConversionFailure(0, list[0], Date::class.toString())
                return isSameYear(date)
            }
        },
        "isSignedIn" to environment.isSignedIn(),
        "isToday" to object : AnyFunc {
            // Takes a single date and delegates to `isToday`; a nil argument returns nil instead
            // of raising an error.
            override fun run(list: List<Any?>): Any? {
                if (list.size != 1) {
                    throw RunError.BadNumberOfArguments(1, list.size)
                }
                if (list[0] == null) {
                    return null
                }
                val date = list[0] as? Date
                    ?: throw RunError.ParameterConversionFailure(0, list[0], Date::class.toString())
                return isToday(date)
            }
        },
        "length" to lengthFunc,
        "lowercase" to wrapStringStringFunc1 { me: String -> me.lowercase(locale = environment.locale) },
        "max" to wrapDoubleDoubleDoubleFunc2(::max),
        "min" to wrapDoubleDoubleDoubleFunc2(::min),
        "not" to object : AnyFunc {
            // Negation is three-valued: nil stays nil. There is no truthiness, so an input such as
            // 1 or "yes" fails the `Boolean` cast and throws.
            override fun run(list: List<Any?>): Any? {
                if (list.size != 1) {
                    throw RunError.BadNumberOfArguments(1, list.size)
                }
                if (list[0] == null) {
                    return null
                }
                val boolean = list[0] as? Boolean
                    ?: throw RunError.ParameterConversionFailure(0, list[0], Boolean::class.toString())
                return !boolean
            }
        },
        "round" to wrapDoubleDoubleFunc1(roundFunc),
        "textAlignment" to textAlignmentFunc,
        "uppercase" to wrapStringStringFunc1 { me: String -> me.uppercase(locale = environment.locale) },
        "url" to object : AnyFunc {
            // Performs the same checks as `font`: it returns the `String` as is without parsing
            // it, and nil passes through.
            override fun run(list: List<Any?>): Any? {
                if (list.size != 1) {
                    throw RunError.BadNumberOfArguments(1, list.size)
                }
                if (list[0] == null) {
                    return null
                }
                val url = list[0] as? String
                    ?: throw RunError.ParameterConversionFailure(0, list[0], String::class.toString())
                return url
            }
        },
        "zeroPad" to zeroPadFunc,
    )
}

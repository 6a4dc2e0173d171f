/*
 * Evaluates an expression tree against an EvaluationContext, returning an untyped value or null
 * and throwing EvaluationError subtypes when a required value is absent or operand types don't
 * fit. Atoms give literals, numbers scaled through context.scaler, or references looked up in
 * context.namespace. A reference's chain of call, index and name specifiers is applied one step at
 * a time to the value reached so far. Operations go through opNodeFunc: arithmetic and comparison
 * operators evaluate both sides left to right and then dispatch on the runtime types of the two
 * values, while AND, OR and nil-coalescing evaluate their right side only when needed. The
 * asDouble and asNamespace extensions are the shared coercions that let mixed numeric types and
 * string-keyed maps serve as operands and namespaces.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.UnsafeCastKt
import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeAtom
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReferenceSpecifier
import kotlin.math.roundToInt
import kotlin.reflect.KClass

// Part of the public API.
@Suppress("MemberVisibilityCanBePrivate")
fun evaluate(node: ExpressionTreeNode, context: EvaluationContext): Any? = when (node) {
    is ExpressionTreeNode.Atom -> evaluate(node.atom, context)
    is ExpressionTreeNode.Operation -> evaluate(node.op, node.p1, node.p2, context)
}

// Part of the public API.
@Suppress("MemberVisibilityCanBePrivate")
fun evaluate(atom: ExpressionTreeAtom, context: EvaluationContext): Any? = when (atom) {
    is ExpressionTreeAtom.Number -> atom.number
    is ExpressionTreeAtom.String -> atom.string
    is ExpressionTreeAtom.NumberAndUnit -> context.scaler.scale(atom.number, atom.unit)
    is ExpressionTreeAtom.Reference -> evaluate(atom.reference, context)
}

/**
 * Looks up the reference's name in the context namespace, then passes the value to the specifier
 * chain, if there is one. A missing name throws only when a specifier follows and is not optional;
 * a bare name that isn't found yields null, and callers such as normalEvaluator and
 * requireEvaluate decide whether that null is an error.
 */
fun evaluate(reference: ExpressionTreeReference, context: EvaluationContext): Any? {
    val value = context.namespace.get(reference.name)
        ?: reference.specifier.let { specifier ->
            if (specifier != null && !specifier.isOptional) {
                throw EvaluationError.MissingReferenceValue(reference)
            }

            // This return leaves the whole function, not just the let block, so a missing optional
            // reference ends evaluation without applying any specifier.
            return null
        }

    val specifier = reference.specifier ?: return value

    return evaluate(specifier, context, value)
}

/**
 * Applies one specifier to location, the value reached so far, and recurses into the next
 * specifier with the result. All three branches share one rule: a non-null result continues the
 * chain or is returned, while a null result throws MissingSpecifierValue only when this specifier
 * is not optional and more specifiers follow; otherwise control falls through to the final return
 * of null.
 */
fun evaluate(
    specifier: ExpressionTreeReferenceSpecifier,
    context: EvaluationContext,
    location: Any,
): Any? {
    when (specifier) {
        is ExpressionTreeReferenceSpecifier.Call -> {
            when (location) {
                is AnyFunc -> {
                    // Arguments are evaluated eagerly, left to right, before the call; an argument
                    // that evaluates to null is passed on as null rather than raising an error.
                    val parameters = specifier.parameters.map { evaluate(it, context) }

                    val value = location.run(parameters)
                    if (value != null) {
                        val nextSpecifier = specifier.specifier ?: return value

                        return evaluate(nextSpecifier, context, value)
                    }

                    if (!specifier.optional && specifier.specifier != null) {
                        throw EvaluationError.MissingSpecifierValue(specifier)
                    }
                }

                is Macro -> {
                    // Unlike AnyFunc, a Macro receives the unevaluated parameter nodes together
                    // with the context, so it decides itself which arguments to evaluate and when.
                    val value = location.run(specifier.parameters, context)
                    if (value != null) {
                        val nextSpecifier = specifier.specifier ?: return value

                        return evaluate(nextSpecifier, context, value)
                    }

                    if (!specifier.optional && specifier.specifier != null) {
                        throw EvaluationError.MissingSpecifierValue(specifier)
                    }
                }

                else -> throw EvaluationError.BadType(
                    "AnyFunc or Macro",
                    location::class.toString()
                )
            }
        }

        is ExpressionTreeReferenceSpecifier.Index -> {
            // Accepts a plain List or a collection wrapper's underlying collection; any other
            // location, a Map included, is rejected as a BadType.
            val index = location
                .let { it as? List<*> }
                ?: location
                    .let { it as? EvaluationNamespaceCollectionWrapper }
                    ?.collection
                ?: throw EvaluationError.BadType(
                    "List<Any>",
                    location::class.toString(),
                )

            // The index expression is evaluated in the outer context, not relative to location,
            // and must produce a value.
            val indexValue = evaluate(specifier.value, context)
                ?: throw EvaluationError.MissingValue(specifier.value)

            // Doubles are rounded to the nearest Int rather than truncated, so an index of 1.6
            // selects element 2; any other type, such as a String, throws BadType.
            val i = when (indexValue) {
                is Int -> indexValue
                is Double -> indexValue.roundToInt()
                else -> throw badType(Int::class, indexValue)
            }

            // Both bounds are checked here. For example, a size of 3 and an i of 3 throws
            // IndexOutOfBounds.
            if (i < 0 || index.size <= i) {
                // Negative indexes are rejected the same way.
                throw EvaluationError.IndexOutOfBounds(index, i)
            }

            // A null element counts as a missing value and goes through the same optional check as
            // the other branches.
            val value = index[i]
            if (value != null) {
                val nextSpecifier = specifier.specifier ?: return value

                return evaluate(nextSpecifier, context, value)
            }

            if (!specifier.optional && specifier.specifier != null) {
                throw EvaluationError.MissingSpecifierValue(specifier)
            }
        }

        is ExpressionTreeReferenceSpecifier.Name -> {
            // Besides EvaluationNamespace instances, maps whose keys are all strings are accepted
            // here through asNamespace.
            val namespace = location.asNamespace()
                ?: throw badType(EvaluationNamespace::class, location)

            val value = namespace.get(specifier.name)
            if (value != null) {
                val nextSpecifier = specifier.specifier ?: return value

                return evaluate(nextSpecifier, context, value)
            }

            if (!specifier.optional && specifier.specifier != null) {
                throw EvaluationError.MissingSpecifierValue(specifier)
            }
        }
    }

    // Reached only when a specifier produced null and was either optional or the last one in the
    // chain.
    return null
}

/**
 * The operator picks an evaluator, which receives the operands as unevaluated nodes so that it
 * controls evaluation order and short-circuiting.
 */
fun evaluate(
    operator: ExpressionOperator,
    e1: ExpressionTreeNode,
    e2: ExpressionTreeNode,
    context: EvaluationContext,
): Any? = opNodeFunc(operator)(e1, e2, context)

/**
 * Arithmetic and comparison operators are wrapped by normalEvaluator, which requires two non-null
 * operands; AND, OR and NIL_COALESCE are referenced directly because they must see the operand
 * nodes before evaluating them.
 */
private fun opNodeFunc(
    operator: ExpressionOperator,
): (ExpressionTreeNode, ExpressionTreeNode, EvaluationContext) -> Any? = when (operator) {
    ExpressionOperator.ADDITION -> normalEvaluator(::opAddition)
    ExpressionOperator.SUBTRACTION -> normalEvaluator(::opSubtraction)
    ExpressionOperator.MULTIPLICATION -> normalEvaluator(::opMultiplication)
    ExpressionOperator.DIVISION -> normalEvaluator(::opDivision)
    ExpressionOperator.EQUALS -> normalEvaluator(::opEquals)
    ExpressionOperator.NOT_EQUALS -> normalEvaluator(::opNotEquals)
    ExpressionOperator.LT -> normalEvaluator(::opLT)
    ExpressionOperator.LTE -> normalEvaluator(::opLTE)
    ExpressionOperator.GT -> normalEvaluator(::opGT)
    ExpressionOperator.GTE -> normalEvaluator(::opGTE)
    ExpressionOperator.AND -> ::evaluateAnd
    ExpressionOperator.OR -> ::evaluateOr
    ExpressionOperator.NIL_COALESCE -> ::evaluateNilCoalesce
}

/**
 * The right operand is evaluated only when the left one is null, and if both are null the result
 * is an error, so this operator never yields null; for example, with a missing left reference and
 * a right side of 3 the result is 3.
 */
private fun evaluateNilCoalesce(
    e1: ExpressionTreeNode,
    e2: ExpressionTreeNode,
    context: EvaluationContext,
): Any? =
    evaluate(e1, context)
        ?: evaluate(e2, context)
        ?: throw EvaluationError.MissingValue(e2)

private fun evaluateOr(
    e1: ExpressionTreeNode,
    e2: ExpressionTreeNode,
    context: EvaluationContext,
): Any? {
    // For boolean special cases we want to ensure short circuiting occurs if at all possible.
    val b1 = (evaluate(e1, context) ?: throw EvaluationError.MissingValue(e1))
        .let { it as? Boolean }
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.OR, e1, e2)

    // The second argument isn't evaluated when the first one is already enough to produce the
    // result.
    if (b1) return b1

    // Reached only when b1 is false, so the result equals b2; a non-Boolean right operand still
    // throws InvalidOperation.
    val b2 = (evaluate(e2, context) ?: throw EvaluationError.MissingValue(e2))
        .let { it as? Boolean }
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.OR, e1, e2)

    return b1 || b2
}

private fun evaluateAnd(
    e1: ExpressionTreeNode,
    e2: ExpressionTreeNode,
    context: EvaluationContext,
): Any? {
    // For boolean special cases we want to ensure short circuiting occurs if at all possible.
    val b1 = (evaluate(e1, context) ?: throw EvaluationError.MissingValue(e1))
        .let { it as? Boolean }
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.AND, e1, e2)

    // The second argument isn't evaluated when the first one is already enough to produce the
    // result.
    if (!b1) return false

    // Reached only when b1 is true, so a false left side never evaluates or type-checks the right
    // side.
    val b2 = (evaluate(e2, context) ?: throw EvaluationError.MissingValue(e2))
        .let { it as? Boolean }
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.AND, e1, e2)

    return b1 && b2
}

/**
 * Evaluates a merely conditional script. Returns the answer to a question.
 */
fun evaluateConditional(node: ExpressionTreeNode, context: EvaluationContext): Boolean {
    // A null outcome, such as an unresolved bare reference, is reported as a MissingValue for the
    // whole node rather than treated as false.
    val value = evaluate(node, context) ?: throw EvaluationError.MissingValue(node)

    // Non-Boolean results, such as the number 1, are not coerced to true but throw
    // BadExpressionType.
    return value as? Boolean ?: throw badType(node, Boolean::class, value::class)
}

// Op helpers.

fun <E : Any, A : Any> badType(node: ExpressionTreeNode, expected: KClass<E>, actual: KClass<A>) =
    EvaluationError.BadExpressionType(node, expected.toString(), actual.toString())

/**
 * Value-based variant for specifier and index handling, where no expression node is at hand; it
 * reports the runtime class of value.
 */
private inline fun <E : Any, A : Any> badType(expected: KClass<E>, value: A) =
    EvaluationError.BadType(expected.toString(), value::class.toString())

/**
 * Both operands are evaluated, e1 first, before op runs, so there is no short-circuiting; a null
 * from either side throws MissingValue naming that side's node.
 */
private fun normalEvaluator(
    op: (Any, Any) -> Any?,
): (ExpressionTreeNode, ExpressionTreeNode, EvaluationContext) -> Any? = { e1, e2, context ->
    val o1 = evaluate(e1, context)
        ?: throw EvaluationError.MissingValue(e1)
    val o2 = evaluate(e2, context)
        ?: throw EvaluationError.MissingValue(e2)

    op(o1, o2)
}

/**
 * Widens both operands to Double for mixed numeric pairs, and returns null if either isn't numeric
 * so the caller can throw its own InvalidOperation.
 */
private fun opAsDouble(op: (Double, Double) -> Double, o1: Any, o2: Any): Double? =
    o1.asDouble()?.let { a -> o2.asDouble()?.let { b -> op(a, b) } }

/**
 * Mirrors opEquals with each outcome negated, so the same type rules apply and the same pairs
 * throw.
 */
private fun opNotEquals(o1: Any, o2: Any): Any? =
    (o1 as? Int)?.let { asInt -> (o2 as? Int)?.let { asInt.equals(it) } }?.not()
        ?: (o1 as? Double)?.let { asDouble -> (o2 as? Double)?.let { asDouble.equals(it) } }?.not()
        ?: (o1 as? String)?.let { asString -> (o2 as? String)?.let { asString == it } }?.not()
        ?: nullComparison({ a, b -> !a.equals(b) }, o1, o2)
        ?: numericComparison({ a: Double, b -> !a.equals(b) }, o1, o2)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.NOT_EQUALS, o1, o2)

/**
 * Same-type Int, Double and String pairs are compared directly; any other pair of numbers is
 * widened to Double, so 2 against 2.0 gives true. Pairs that are neither both numeric nor both
 * strings, such as "2" and 2 or two Booleans, throw InvalidOperation instead of yielding false.
 */
private fun opEquals(o1: Any, o2: Any): Any? =
    (o1 as? Int)?.let { asInt -> (o2 as? Int)?.let { asInt == it } }
        ?: (o1 as? Double)?.let { asDouble -> (o2 as? Double)?.let { asDouble.equals(it) } }
        ?: (o1 as? String)?.let { asString -> (o2 as? String)?.let { asString == it } }
        ?: nullComparison({ a, b -> a.equals(b) }, o1, o2)
        ?: numericComparison({ a: Double, b -> a.equals(b) }, o1, o2)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.EQUALS, o1, o2)

/**
 * Compares the nullness of the arguments with [equality].
 *
 * @return `null` if both arguments are non-null.
 */
private fun nullComparison(
    equality: (Boolean, Boolean) -> Boolean,
    o1: Any?,
    o2: Any?,
): Boolean? =
    if (o1 == null || o2 == null) {
        // Only the nullness of each side is compared here, so null against 5 passes true and false
        // to equality.
        equality(o1 == null, o2 == null)
    } else {
        null
    }

/**
 * Returns null unless both values are Int, Long, Float or Double, letting the caller fall through
 * to its error.
 */
private fun numericComparison(
    equality: (Double, Double) -> Boolean,
    o1: Any,
    o2: Any,
): Boolean? =
    o1.asDouble()?.let { a -> o2.asDouble()?.let { equality(a, it) } }

/**
 * Int pairs and Double pairs are compared directly; other numeric combinations, such as Int with
 * Double or two Longs, are widened to Double, while strings and other types throw
 * InvalidOperation. opGTE, opLT and opLTE follow the same pattern.
 */
private fun opGT(o1: Any, o2: Any): Any? {
    val compare = { a: Int, b: Int -> a.compareTo(b) }

    return ((o1 as? Int)?.let { asInt -> (o2 as? Int)?.let { compare(asInt, it) > 0 } }
        ?: (o1 as? Double)?.let { asDouble ->
            val compareD = { a: Double, b: Double -> a.compareTo(b) }

            (o2 as? Double)?.let { compareD(asDouble, it) > 0 }
        }
        ?: numericComparison(::greaterThan, o1, o2)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.GT, o1, o2))
}

private fun opGTE(o1: Any, o2: Any): Any? {
    val compare = { a: Int, b: Int -> a.compareTo(b) }

    return ((o1 as? Int)?.let { asInt -> (o2 as? Int)?.let { compare(asInt, it) >= 0 } }
        ?: (o1 as? Double)?.let { asDouble ->
            val compareD = { a: Double, b: Double -> a.compareTo(b) }

            (o2 as? Double)?.let { compareD(asDouble, it) >= 0 }
        }
        ?: numericComparison(::greaterThanOrEqual, o1, o2)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.GTE, o1, o2))
}

private fun opLT(o1: Any, o2: Any): Any? {
    val compare = { a: Int, b: Int -> a.compareTo(b) }

    return ((o1 as? Int)?.let { asInt -> (o2 as? Int)?.let { compare(asInt, it) < 0 } }
        ?: (o1 as? Double)?.let { asDouble ->
            val compareD = { a: Double, b: Double -> a.compareTo(b) }

            (o2 as? Double)?.let { compareD(asDouble, it) < 0 }
        }
        ?: numericComparison(::lessThan, o1, o2)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.LT, o1, o2))
}

private fun opLTE(o1: Any, o2: Any): Any? {
    val compare = { a: Int, b: Int -> a.compareTo(b) }

    return ((o1 as? Int)?.let { asInt -> (o2 as? Int)?.let { compare(asInt, it) <= 0 } }
        ?: (o1 as? Double)?.let { asDouble ->
            val compareD = { a: Double, b: Double -> a.compareTo(b) }

            (o2 as? Double)?.let { compareD(asDouble, it) <= 0 }
        }
        ?: numericComparison(::lessThanOrEqual, o1, o2)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.LTE, o1, o2))
}

/**
 * Same-type Int, Double or Float pairs keep their type and two Strings are concatenated; mixed
 * numbers become Double, so 1 + 2.5 gives 3.5 and two Longs also give a Double. A String plus a
 * number throws InvalidOperation rather than concatenating.
 */
private fun opAddition(o1: Any, o2: Any): Any? =
    ((o1 as? Int)?.let { asInt -> (o2 as? Int)?.let { asInt + it } }
        ?: (o1 as? Double)?.let { asDouble -> (o2 as? Double)?.let { asDouble + it } }
        ?: (o1 as? Float)?.let { asFloat -> (o2 as? Float)?.let { asFloat + it } }
        ?: (o1 as? String)?.let { asString -> (o2 as? String)?.let { asString + it } }
        ?: opAsDouble(Double::plus, o1, o2)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.ADDITION, o1, o2))

/**
 * Follows opAddition's type rules except that strings are not accepted.
 */
private fun opSubtraction(o1: Any, o2: Any): Any? =
    ((o1 as? Int)?.let { asInt -> (o2 as? Int)?.let { asInt - it } }
        ?: (o1 as? Double)?.let { asDouble -> (o2 as? Double)?.let { asDouble - it } }
        ?: (o1 as? Float)?.let { asFloat -> (o2 as? Float)?.let { asFloat - it } }
        ?: opAsDouble(Double::minus, o1, o2)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.SUBTRACTION, o1, o2))

private fun opMultiplication(o1: Any, o2: Any): Any? =
    ((o1 as? Int)?.let { asInt -> (o2 as? Int)?.let { asInt * it } }
        ?: (o1 as? Double)?.let { asDouble -> (o2 as? Double)?.let { asDouble * it } }
        ?: (o1 as? Float)?.let { asFloat -> (o2 as? Float)?.let { asFloat * it } }
        ?: opAsDouble(Double::times, o1, o2)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.MULTIPLICATION, o1, o2))

/**
 * Int divided by Int uses integer division, so 7 / 2 gives 3 while 7 / 2.0 gives 3.5; an Int
 * divisor of zero throws the JVM's ArithmeticException rather than an EvaluationError.
 */
private fun opDivision(o1: Any, o2: Any): Any? =
    ((o1 as? Int)?.let { asInt -> (o2 as? Int)?.let { asInt / it } }
        ?: (o1 as? Double)?.let { asDouble -> (o2 as? Double)?.let { asDouble / it } }
        ?: (o1 as? Float)?.let { asFloat -> (o2 as? Float)?.let { asFloat / it } }
        ?: opAsDouble(Double::div, o1, o2)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.DIVISION, o1, o2))

// Helper functions.

fun requireEvaluate(node: ExpressionTreeNode, context: EvaluationContext): Any =
    evaluate(node, context) ?: throw EvaluationError.MissingValue(node)

/**
 * Throws BadType for any value that asDouble doesn't accept.
 */
fun forceAsDouble(value: Any): Double =
    value.asDouble() ?: throw EvaluationError.BadType("Double or Int", value::class.toString())

/**
 * Widens Int, Long, Float and Double to Double; every other type, including Short, Byte and
 * String, gives null.
 */
fun Any.asDouble(): Double? = when (this) {
    is Int -> toDouble()
    is Long -> toDouble()
    is Float -> toDouble()
    is Double -> this
    else -> null
}

/**
 * A Map is wrapped only if every key is a String; an empty map passes that check vacuously and
 * becomes an empty MapNamespace.
 */
fun Any.asNamespace(): EvaluationNamespace? = when (this) {
    is EvaluationNamespace -> this
    is Map<*, *> -> if (entries.all { it.key is String }) {
        // The key check above is what makes this unchecked cast hold for keys; value types are not
        // checked.
        MapNamespace(UnsafeCastKt.unsafeCast(this))
    } else {
        null
    }

    else -> null
}

/**
 * Double comparators used by numericComparison for the ordering operators once mixed operands have
 * been widened.
 */
private fun lessThan(a: Double, b: Double): Boolean = a.compareTo(b) < 0

private fun lessThanOrEqual(a: Double, b: Double): Boolean = a.compareTo(b) <= 0

private fun greaterThanOrEqual(a: Double, b: Double): Boolean = a.compareTo(b) >= 0

private fun greaterThan(a: Double, b: Double): Boolean = a.compareTo(b) > 0

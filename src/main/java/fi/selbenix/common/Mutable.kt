package fi.selbenix.common

/** A value that a callee can set for its caller, as an out-parameter. */
class Mutable<T> @JvmOverloads constructor(var value: T? = null)

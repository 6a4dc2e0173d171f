package fi.selbenix.common

/** A boolean that a callback can change for the code that created it. */
class MutableBoolean(var value: Boolean)

package fi.selbenix.common.reducerstore

/** A store's value before and after one change. */
data class StoreValueChange<Value>(val oldValue: Value, val newValue: Value)

/*
 * Pairs the previous and updated store value for each published change.
 */
package fi.selbenix.common.reducerstore

public data class StoreValueChange<Value>(val old: Value, val new: Value)

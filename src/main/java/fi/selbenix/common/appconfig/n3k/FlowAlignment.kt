/*
 * Single-value alignment option whose JSON form goes through a registered custom deserializer.
 */
package fi.selbenix.common.appconfig.n3k

enum class FlowAlignment {
    CENTER
}

/*
 * Multi-argument forms of let: each allLet calls block with the non-null values only when every
 * argument is non-null, and otherwise returns null without calling it.
 */
package fi.selbenix.common.utils

/**
 * A block that returns null looks the same as a missing argument. For example, allLet(1, null) {
 * a, _ -> a } returns null.
 */
fun <T1, T2, R> allLet(item1: T1?, item2: T2?, block: (T1, T2) -> R) = if (item1 != null && item2 != null) {
    block(item1, item2)
} else {
    null
}

fun <T1, T2, T3, R> allLet(item1: T1?, item2: T2?, item3: T3?, block: (T1, T2, T3) -> R) = if (item1 != null && item2 != null && item3 != null) {
    block(item1, item2, item3)
} else {
    null
}

fun <T1, T2, T3, T4, R> allLet(item1: T1?, item2: T2?, item3: T3?, item4: T4?, block: (T1, T2, T3, T4) -> R) = if (item1 != null && item2 != null && item3 != null &&
                                                                                                                    item4 != null
) {
    block(item1, item2, item3, item4)
} else {
    null
}

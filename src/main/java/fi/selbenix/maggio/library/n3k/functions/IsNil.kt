/*
 * True when every argument is null, and also when none are given.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc

internal val isNilFunc: AnyFunc = AnyFunc { args -> args.all { it == null } }

/*
 * Declares the one value an environment must provide: a Locale.
 */
package fi.selbenix.maggio.library.n3k

import java.util.Locale

public interface FunctionEnvironment {
  public val locale: Locale
}

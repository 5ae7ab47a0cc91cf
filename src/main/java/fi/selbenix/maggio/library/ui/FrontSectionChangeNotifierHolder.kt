/*
 * Process-wide FrontSectionChangeNotifier, shared through this object.
 */
package fi.selbenix.maggio.library.ui

object FrontSectionChangeNotifierHolder {
    val frontSectionChangeNotifier = FrontSectionChangeNotifier()
}

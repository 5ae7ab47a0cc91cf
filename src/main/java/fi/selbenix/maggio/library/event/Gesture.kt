/*
 * Names each gesture kind with the lowercase string value it carries.
 */
package fi.selbenix.maggio.library.event

enum class Gesture constructor(val value: String) {
    LEFT_SWIPE("leftswipe"),
    RIGHT_SWIPE("rightswipe"),
    TAP("tap"),
    NONE("none"),
}

/*
 * Subfolder name that feedPath appends under each feed's folder.
 */
package fi.selbenix.maggio.library.news

public const val FRONT_IMAGES_FOLDER: String = "front_images"

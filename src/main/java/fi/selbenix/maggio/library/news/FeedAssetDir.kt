/*
 * Builds per-article asset directory names, article-<uuid>, and their absolute paths under the
 * feed base directory.
 */
package fi.selbenix.maggio.library.news

import java.io.File

class FeedAssetDir(
    val feedBaseDir: String,
    val appAssetPackDir: () -> String?
) {
    fun assetDirForArticle(articleUuid: String) = "article-$articleUuid"

    fun assetDirPathForArticle(articleUuid: String): String = File(feedBaseDir, assetDirForArticle(articleUuid)).absolutePath

}

/*
 * Prefetches every article in each list the observable emits, together with its assets and gallery
 * photos, through NewsNetworking. For each emission, one job per article goes to a shared network
 * pool. A job fetches the article, then requests its listed assets. For each photo with a local
 * name, it requests the photo image and, when the HTML needs that photo, its local file as well.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.concurrent.Executor

class ArticlesHttpPrecacher(
    private val context: Context,
    private val newsNetworking: NewsNetworking,
    articles: Observable<List<NewsArticle>>)
{
    /**
     * Collects the article-stream subscription made in init.
     */
    private val disposeBag = CompositeDisposable()
    private val backgroundExecutor: Executor = ExecutorPool.networkCpuPool

    init {
        // Subscribes during construction, so each emission schedules jobs for every article in it,
        // including articles seen in earlier emissions.
        articles.subscribeBy(onNext = { precacheArticles(it) }).disposeIn(disposeBag)
    }

    private fun precacheArticleAssets(newsArticle: NewsArticle, assets: List<NewsAsset>?)
    {
        if (assets == null)
            return
        for (asset in assets)
            newsNetworking.fetchArticleAsset(newsArticle, asset.localName)
    }

    private fun precacheArticlePhotos(newsArticle: NewsArticle, photoGalleries: List<List<NewsPhoto>>?)
    {
        if (photoGalleries == null)
            return
        for (photo in photoGalleries.flatten()) {
            // A photo without a local name is skipped completely, including its remote image.
            photo.localName?.also { localName ->
                if (photo.requiredByHtml)
                    newsNetworking.fetchArticleAsset(newsArticle, localName)
                val url = imageUrlForPhotoGallery(context, photo)
                newsNetworking.fetchPhoto(url)
            }
        }
    }

    private fun precacheArticles(articles: List<NewsArticle>)
    {
        // One background job per article
        for (article in articles) {
            backgroundExecutor.execute {
                // Jobs run concurrently in no fixed order. Inside the lambda, article is whatever
                // fetchArticle returned, and a null result skips the assets and photos.
                newsNetworking.fetchArticle(
                    article,
                )?.also { article ->
                    precacheArticleAssets(article, article.assets)
                    precacheArticlePhotos(article, article.photoGalleries)
                }
            }
        }
    }
}

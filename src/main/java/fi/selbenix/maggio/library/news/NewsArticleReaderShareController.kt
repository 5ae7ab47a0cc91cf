/*
 * Opens the system share sheet with an article's title and link as plain text, recording an
 * analytics event just before. On newer platform versions it also attaches a callback so a
 * broadcast receiver learns that the sheet was used for this article.
 */
package fi.selbenix.maggio.library.news

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.event.onShareSheetOpen
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver

fun share(article: NewsArticle, context: Context) {
	// A null or empty link ends the call with no sheet and no analytics event.
	val uri = article.shareLinkUrl ?: return
	if (uri.isEmpty()) {
		return
	}
	val sharingIntent = Intent(Intent.ACTION_SEND).apply {
		type = "text/plain"
		// The shared text is the title, a space, then the link.
		putExtra(Intent.EXTRA_TEXT, "${article.title} ${article.shareLinkUrl}")
	}
	onShareSheetOpen(article)
	// From API 22 the chooser carries the IntentSender of a broadcast to
	// ArticleShareIntentReceiver, which reads the article from a static field set just before.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
		ArticleShareIntentReceiver.currentArticle = article
		val pendingIntent = PendingIntent.getBroadcast(
			context,
			0,
			Intent(context, ArticleShareIntentReceiver::class.java),
			PendingIntent.FLAG_UPDATE_CURRENT or AndroidVersionUtils.immutableFlag()
		)
		val chooserIntent = Intent.createChooser(sharingIntent, null, pendingIntent.intentSender)
		context.startActivity(chooserIntent)
	} else {
		context.startActivity(Intent.createChooser(sharingIntent, null))
	}
}

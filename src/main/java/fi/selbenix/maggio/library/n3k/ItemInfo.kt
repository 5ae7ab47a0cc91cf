package fi.selbenix.maggio.library.n3k

/*
A box of data relating to a particular N3K item.
 */
sealed class ItemInfo {
	data class Article(val info: ArticleInfo): ItemInfo()
	data class Title(val info: TitleInfo): ItemInfo()

	/**
	 * Not built by any code in these files; kept so the sealed hierarchy can still hold banner
	 * ads.
	 */
	@Suppress("unused")
	data class BannerAd(val info: BannerAdInfo): ItemInfo()
}

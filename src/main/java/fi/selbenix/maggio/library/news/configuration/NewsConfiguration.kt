package fi.selbenix.maggio.library.news.configuration

import com.google.gson.annotations.SerializedName

/**
 * Contains configurations for News module.
 *
 * @property listConfiguration Configurations for news list.
 */
public data class NewsConfiguration(
    @SerializedName("news_list_config")
    public val listConfiguration: NewsListConfiguration,
)

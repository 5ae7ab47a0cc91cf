/*
 * Holds the publisher display name, read from the JSON field PublisherDisplayName.
 */
package fi.selbenix.editions.internal.model

import com.google.gson.annotations.SerializedName

data class PublisherData(

    @SerializedName("PublisherDisplayName")
    val publisherDisplayName: String?
)

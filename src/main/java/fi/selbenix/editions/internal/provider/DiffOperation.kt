/*
 * One diff step as mapped by Gson. issue keeps raw JSON text, parsed into a JSONObject only when
 * an ADD is applied.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.UUID

data class DiffOperation(
    @SerializedName(value = "guid") val uuid: UUID,
    @SerializedName(value = "index") val index: Int,
    @SerializedName(value = "op") val operation: DiffOperationType,
    @SerializedName(value = "issue") @JsonAdapter(RawJsonAdapter::class) val issue: String?
)

package fi.selbenix.common.shared

import java.util.UUID

/**
 * Provides tokens, if available.
 */
interface TokenProvider
{
    // Whether a token is held, independent of whether it grants access.
    val hasToken: Boolean

    // Names the feature that asked for a token, passed alongside the reason.
    enum class TokenRequestTrigger
    {
        BOOK_DOWNLOAD,
        USER_RATINGS_POST,
        USER_RATINGS_GET,
        READING_LIST_SYNC,
        READING_POSITION_OPERATION,
        READ_BOOKS_LIST_SYNC,
        EDITION_DOWNLOAD,
        RECOMMENDATIONS,
        PLAYLISTS,
        PROTECTED_AUDIO
    }

    // Why a token is being requested; the optional contentId names the item that needed it.
    sealed class RequestReason
    {
        /**
         * Request has been made because the device doesn't have the
         * token.
         */
        class NoToken(val contentId: UUID? = null): RequestReason()

        /**
         * The device has the token but it doesn't grant access.
         */
        object NoAccess: RequestReason()

        /**
         * The device has the token but it lacks the needed
         * entitlements.
         */
        class NoEntitlements(val contentId: UUID? = null): RequestReason()
    }

    /**
     * Requests token.
     */
    fun token(requestReason: RequestReason, triggeringFeature: TokenRequestTrigger, callback: (token: String?) -> Unit)
}

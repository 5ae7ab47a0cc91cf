/*
 * Keeps the current JWT and fetches replacements from a TokenProvider, tagging each request with a
 * reason and the edition-download trigger. Every assignment to jwt, from a caller or from a token
 * callback, pushes the new value wrapped in Optional through jwtPublisher, which jwtObservable
 * exposes. Because it is a PublishSubject, subscribers see only values set after they subscribe.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.UUID
import kotlin.properties.Delegates

class JwtTokenProvider(private val tokenProvider: TokenProvider) : JwtProvider {
    internal val jwtPublisher = PublishSubject.create<Optional<String>>()

    /**
     * Emits on every set, even when the value is unchanged; a null token is emitted as
     * Optional(null).
     */
    override var jwt: String? by Delegates.observable<String?>(null) { _, _, newValue ->
        jwtPublisher.onNext(Optional(newValue))
    }

    /**
     * Only updates jwt when the token arrives; callers learn of the new value through
     * jwtObservable.
     */
    override fun jwtDoesNotProvideEntitlements(editionUUID: UUID?) {
        tokenProvider.token(
            TokenProvider.RequestReason.NoEntitlements(editionUUID),
            TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD
        ) { newJwt -> jwt = newJwt }
    }

    override fun jwtHasExpiredOrIsInvalid() {
        tokenProvider.token(
            TokenProvider.RequestReason.NoAccess,
            TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD
        ) { newJwt -> jwt = newJwt }
    }

    override fun provideValidJwt(
        editionUUID: UUID?,
        completion: (String?, JwtProvider.Exception?) -> Unit
    ) {
        tokenProvider.token(
            TokenProvider.RequestReason.NoToken(editionUUID),
            TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD
        ) { newJwt ->
            jwt = newJwt
            // Runs after jwt is set, so subscribers are notified before completion, whose
            // exception argument is always null here.
            completion(newJwt, null)
        }
    }

    override val jwtObservable: Observable<Optional<String>>
        get() = jwtPublisher
}

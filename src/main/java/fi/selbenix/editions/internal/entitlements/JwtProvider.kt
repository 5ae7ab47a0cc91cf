/*
 * Contract for the JWT used as the bearer credential: the current value, a stream of changes, an
 * asynchronous fetch of a valid token, and two failure notifications.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Optional
import fi.selbenix.rxjava.Observable
import java.util.UUID

interface JwtProvider {
    val jwt : String?
    val jwtObservable : Observable<Optional<String>>

    class Exception (message : String) : java.lang.Exception(message)

    fun provideValidJwt(correlationId: UUID?, callback : (jwt : String?, error : Exception?) -> Unit)
    fun jwtHasExpiredOrIsInvalid()
    fun jwtDoesNotProvideEntitlements(correlationId: UUID?)
}

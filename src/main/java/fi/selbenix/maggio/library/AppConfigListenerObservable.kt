/*
 * Turns profile config listener callbacks into an Observable. Each non-null config is pushed into
 * a behavior subject, so a new subscriber gets the latest value at once and then every later
 * update.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.rx.KeepAliveDisposable
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * This class provides [Observable] like functionality for [UserProfile.AppConfigListener].
 */
class AppConfigListenerObservable(private val userProfile: UserProfile) : Observable<AppConfig>(), UserProfile.AppConfigListener {

    private val subject = BehaviorSubject.create<AppConfig>()

    init {
        userProfile.addAppConfigListener(this)

        // Seeds the subject so an existing config is available right away.
        userProfile.appConfig?.let { subject.onNext(it) }
    }

    override fun onAppConfigUpdated() {
        userProfile.appConfig?.let { subject.onNext(it) }
    }

    override fun subscribeActual(observer: Observer<in AppConfig>?) {
        if (observer == null) {
            return
        }

        val obs = KeepAliveDisposable.WrappingObserver(observer, this)

        subject.subscribe(obs)
    }

    /**
     * Keeps the last pushed config even if the profile's config later becomes null.
     */
    fun getAppConfig(): AppConfig? = subject.value
}

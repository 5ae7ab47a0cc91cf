/*
 * Process-wide holder for the current pack, its caching AssetAccess and an observable stream of
 * installed packs.
 */
package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.maggio.library.n3k.AssetAccess
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

object AssetPackHolder {

    private val assetPackSubject = BehaviorSubject.create<AssetPack>()
    val assetPackObservable: Observable<AssetPack>
        get() = assetPackSubject
    var assetPack: AssetPack? = null
        private set
    var cachingAssetAccess: AssetAccess? = null
        private set

    /**
     * Both fields are assigned before onNext, so subscribers that read assetPack or
     * cachingAssetAccess during the emission see the new pack.
     */
    fun injectAssetPack(assetPack: AssetPack) {
        this.assetPack = assetPack

        cachingAssetAccess = AssetAccess.newCachingWithAssetPack(assetPack)

        assetPackSubject.onNext(assetPack)
    }
}

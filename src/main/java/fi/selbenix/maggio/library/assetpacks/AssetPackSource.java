/*
 * Holds the current asset pack, a caching AssetAccess built from it, and a BehaviorSubject that
 * broadcasts it. Before the first injectAssetPack, both getters return null and the subject has no
 * value, so subscribers receive nothing until then.
 */
package fi.selbenix.maggio.library.assetpacks;

import fi.selbenix.maggio.library.n3k.AssetAccess;
import fi.selbenix.rxjava.Observable;
import fi.selbenix.rxjava.subjects.BehaviorSubject;

public final class AssetPackSource {
    public static final int $stable = 8;
    private AssetPack assetPack;
    private final BehaviorSubject<AssetPack> assetPackSubject = BehaviorSubject.create();
    private AssetAccess cachingAssetAccess;

    public final AssetPack getAssetPack() {
        return this.assetPack;
    }

    public final Observable<AssetPack> getAssetPackObservable() {
        BehaviorSubject<AssetPack> assetPackSubject = this.assetPackSubject;
        return assetPackSubject;
    }

    public final AssetAccess getCachingAssetAccess() {
        return this.cachingAssetAccess;
    }

    public final void injectAssetPack(AssetPack assetPack) {
        this.assetPack = assetPack;
        // The caching access is rebuilt for each injected pack, so it always matches the pack that
        // getAssetPack returns.
        this.cachingAssetAccess = AssetAccess.Companion.newCachingWithAssetPack(assetPack);
        // The pack is emitted last, so a subscriber that reads the getters inside onNext already
        // sees the new pack and its access.
        this.assetPackSubject.onNext(assetPack);
    }
}

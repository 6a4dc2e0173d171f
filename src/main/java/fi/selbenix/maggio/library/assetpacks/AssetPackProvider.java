/*
 * Read-only view of an AssetPackSource. The current pack and its caching AssetAccess are read from
 * the source on each call, so they reflect the latest injectAssetPack. The observable is fetched
 * once at construction and reused.
 */
package fi.selbenix.maggio.library.assetpacks;

import fi.selbenix.maggio.library.n3k.AssetAccess;
import fi.selbenix.rxjava.Observable;

public final class AssetPackProvider {
    public static final int $stable = 8;
    private final Observable<AssetPack> assetPackObservable;
    private final AssetPackSource assetPackSource;

    public AssetPackProvider(AssetPackSource assetPackSource) {
        this.assetPackSource = assetPackSource;
        // The source returns its BehaviorSubject, so a subscriber receives the most recent pack as
        // soon as it subscribes.
        this.assetPackObservable = assetPackSource.getAssetPackObservable();
    }

    public final AssetPack getAssetPack() {
        return this.assetPackSource.getAssetPack();
    }

    public final Observable<AssetPack> getAssetPackObservable() {
        return this.assetPackObservable;
    }

    public final AssetAccess getCachingAssetAccess() {
        return this.assetPackSource.getCachingAssetAccess();
    }
}

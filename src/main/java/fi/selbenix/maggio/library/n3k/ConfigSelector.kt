package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.rx.KeepAliveDisposable
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.BehaviorSubject

class ConfigSelector(
    appConfigObservable: Observable<N3KConfig>,
    assetAccessObservable: Observable<AssetAccess>,
) : Observable<ConfigSelector.Selection>(
) {
    data class N3KConfig(
        val layoutSpec: LayoutSpecification?,
        val assetName: String?,
    )

    sealed class Selection {
        abstract val specification: LayoutSpecification?
        object NoSpecFound : Selection() {
            override val specification: LayoutSpecification?
                get() = null
        }
        data class Spec(override val specification: LayoutSpecification) : Selection()
    }

    private val specSubject = BehaviorSubject.create<Selection>()

    /**
     * Checks for News3000 layout specification found in app config file, or in the configured
     * N3K asset of the asset pack. Emits the current value once subscribed.
     *
     * Defaults to the layout specification found in the asset, IF it can be successfully parsed.
     * Otherwise the layout specification found in app config file is used.
     *
     * When N3K is not successfully configured (spec is not found in app config or N3K asset),
     * this emits [Selection.NoSpecFound].
     *
     * This supports reloading the config based on asset pack updates, e.g. for A/B testing. The
     * config to be used can be then determined at a later point when needed.
     */
    init {
        // combineLatest emits only once both sources have emitted. After that, each new asset
        // access re-runs the chain with the latest app config.
        Observable.combineLatest(
            appConfigObservable,
            assetAccessObservable,
            { config: N3KConfig, access: AssetAccess -> Pair(config, access) },
        )
            .observeOn(Schedulers.io())
            .map { (config, access) -> loadConfigAsset(config, access) }
            .observeOn(Schedulers.computation())
            .map(::processAsset)
            .map(::findSpecification)
            .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
            .subscribe(specSubject)
    }

    /**
     * Returns null both before the first selection arrives and when no spec was found.
     */
    fun getLayoutSpec(): LayoutSpecification? = when (val spec = specSubject.value) {
        is Selection.Spec -> spec.specification
        Selection.NoSpecFound, null -> null
    }

    public override fun subscribeActual(observer: Observer<in Selection>?) {
        if (observer == null)
            return

        // specSubject is a BehaviorSubject, so a new subscriber immediately receives the latest
        // selection, if there is one.
        specSubject.subscribe(KeepAliveDisposable.WrappingObserver(observer, this))
    }

    companion object {
        fun makeLive(appConfig: AppConfig): ConfigSelector {
            // The app config emits exactly once, so every later reload comes from asset pack
            // changes.
            val appConfigObservable = Single.just(appConfig)
                .map {
                    N3KConfig(it.news3000Config, it.news3000Asset)
                }
                .toObservable()

            val assetsObservable = AssetPackHolder.assetPackObservable
                .distinctUntilChanged { it.assetsDir }
                .map(AssetAccess.Companion::assets)

            return ConfigSelector(appConfigObservable, assetsObservable)
        }
    }
}

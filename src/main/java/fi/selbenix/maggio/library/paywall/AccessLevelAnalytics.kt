/*
 * Keeps the analytics attributes in step with the user's token and access level, writing them once
 * at construction and again on every token emission, with that subscription owned by the given
 * disposable bag. The access level depends only on whether a paywall was supplied, so it never
 * changes for one instance.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.Collections

class AccessLevelAnalytics(
    private val entitlementsProvider: EntitlementsProvider,
    private val paywall: NewsPaywall?,
    private val disposeBag: CompositeDisposable
) {

    init {
        updateAccessLevelAnalytics()
        entitlementsProvider.jwtObservable.subscribeBy(onNext = {
            updateAccessLevelAnalytics()
        }).disposeIn(disposeBag)
    }

    private fun updateAccessLevelAnalytics() {
        // adds or removes the UserToken external attribute
        entitlementsProvider.jwt?.let {
            LibraryAnalytics.addExternalAttributes(
                Collections.singletonMap("UserToken", it)
            )
        } ?: run {
            LibraryAnalytics.removeExternalAttribute("UserToken")
        }

        val accessLevel = accessLevel()
        LibraryAnalytics.addExternalAttributes(
            mapOf(
                "AccessLevel" to accessLevel.analyticsValue,
            )
        )
    }

    /**
     * Gives metered access whenever any paywall object was passed in; entitlements and the token
     * play no part.
     */
    fun accessLevel(): NewsEventAccessLevel = when {
        paywall != null -> NewsEventAccessLevel.METERED_ACCESS
        else -> NewsEventAccessLevel.NO_ACCESS
    }

}

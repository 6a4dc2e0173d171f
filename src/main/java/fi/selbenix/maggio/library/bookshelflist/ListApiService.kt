/*
 * Wraps a ListApiReducer in a ReducerStore that starts from an empty ListApiState. The public
 * methods only turn calls into ListApiCommand values sent to the store. The events stream merges
 * reducer errors, as ServiceFailure, with StateUpdate pairs. Construction immediately asks for the
 * cache to be read.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.os.Looper
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.UUID

class ListApiService(
	id: String,
	version: Int,
	networking: ListApiNetworking,
	parser: ListApiParser,
	cache: ListApiCache,
	uuidProvider: () -> UUID = { UUID.randomUUID() },
	mainLooper: Looper? = Looper.getMainLooper(),
	scheduler: Scheduler = UiScheduler.INSTANCE.scheduler,
	disposables: CompositeDisposable,
) {
	// Declared before store, because the store's initializer binds reducer::reduce.
	private val reducer =
		ListApiReducer(id, version, networking, scheduler, uuidProvider, cache, parser, disposables)
	private val store = ReducerStore(ListApiState(), Reducer(reducer::reduce), mainLooper)

	val events: Observable<Event> =
		Observable.merge(
			reducer.errors.map { Event.ServiceFailure(it) },
			store.valueObservable
				.filter { it.oldValue != it.newValue }
				.map {
					Event.StateUpdate(
						it.oldValue,
						it.newValue,
					)
				},
		)

	init {
		// Sent before the constructor returns, so it precedes any add, delete or update call on
		// this instance.
		store.send(ListApiCommand.ReadCache)
	}

	fun add(item: String) {
		store.send(ListApiCommand.Add(item))
	}

	fun delete(item: String) {
		store.send(ListApiCommand.Delete(item))
	}

	// Holds only confirmed items and raw pending operations; use computedItems for the projected
	// view.
	fun getState(): ListApiState = store.currentValue

	fun update() {
		store.send(ListApiCommand.StartUpdate)
	}
}

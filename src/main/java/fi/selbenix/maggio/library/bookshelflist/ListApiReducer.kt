/*
 * Turns list commands into a new state of items and pending operations, plus effects that call the
 * network or the cache for one list. reduce copies the incoming state, changes the copy and
 * returns it with zero or one Effect. Those effects report results by dispatching further commands
 * such as SaveAdded, RemoveDelete, RemoveOperation, StartUpdate, Cache and UpdateWithItems back
 * into reduce. Add and Delete record a pending operation that counts toward maxOperations until
 * its RemoveOperation arrives. Failures go to the errors stream rather than into state, and effect
 * subscriptions are held in disposeBag.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.annotation.SuppressLint
import fi.selbenix.common.Log
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.UUID

/**
 * listId is stamped into each Add and Delete operation and each item mapping. uuidSource supplies
 * the id that links a pending operation to its later RemoveOperation.
 */
class ListApiReducer(
    private val listId: String,
    private val maxOperations: Int,
    private val networking: ListApiNetworking,
    private val scheduler: Scheduler = UiScheduler.INSTANCE.scheduler,
    private val uuidSource: () -> UUID,
    private val cache: ListApiCache,
    private val bookshelfListParser: ListApiParser,
    private val disposeBag: CompositeDisposable,
) {
    /**
     * Both reduce itself and the effects it returns push failures here; they are never written
     * into state.
     */
    private val errorPublisher = PublishSubject.create<Failure>()

    /**
     * Read-only view of errorPublisher for subscribers.
     */
    val errors: Observable<Failure> = errorPublisher

    /**
     * Works on a copy, so the caller's state is not mutated: items and operations are copied into
     * new mutable collections first. Commands that only edit state fall through to the final
     * return with no effects.
     */
    @SuppressLint("ImplicitSamInstance")
    internal fun reduce(
        state: ListApiState,
        command: ListApiCommand,
    ): Pair<ListApiState, List<Effect<ListApiCommand>>> {
        var newState = ListApiState(
            state.items.toMutableSet(),
            state.operations.toMutableList()
        )

        when (command) {
            is ListApiCommand.Add -> {
                val operation = Operation.Add(listId, command.itemId, mapOf())
                // Pending operations, in-flight ones included, count toward the cap. With
                // maxOperations 3 and two pending, this Add is accepted as the third; with three
                // pending it is rejected and nothing is recorded.
                if (newState.operations.size >= maxOperations) {
                    errorPublisher.onNext(Failure.TooManyOperations(operation))
                    return newState to emptyList()
                }
                // The uuid lets the effect remove exactly this entry later, even when the same
                // item has several pending operations.
                val operationUuid = uuidSource()
                val identifiableOperation = IdentifiableOperation(operation, operationUuid)
                newState.operations += identifiableOperation
                try {
                    // The request is built synchronously, so missing authentication is caught
                    // below before any effect is returned.
                    val request = networking.makeAddRequest(operation)
                    // Results are switched to scheduler before dispatching. On error, only the
                    // pending entry is dropped, and the error is reported as-is if it already is a
                    // Failure, otherwise wrapped in Unknown. On success, the item is saved, the
                    // entry removed and a full refresh started, in that order.
                    return newState to listOf(
                        Effect { dispatch ->
                            networking.add(operation, request)
                                .observeOn(scheduler)
                                .subscribeBy(
                                    onError = { error ->
                                        dispatch(
                                            ListApiCommand.RemoveOperation(operationUuid)
                                        )
                                        errorPublisher.onNext(
                                            error as? Failure
                                                ?: Failure.Unknown(operation, error)
                                        )
                                    },
                                    onSuccess = {
                                        dispatch(
                                            ListApiCommand.SaveAdded(
                                                itemId = command.itemId
                                            )
                                        )
                                        dispatch(
                                            ListApiCommand.RemoveOperation(operationUuid)
                                        )
                                        dispatch(ListApiCommand.StartUpdate)
                                    },
                                ).disposeIn(disposeBag)
                        }
                    )
                } catch (error: Exception) {
                    // Missing authentication also clears the cache; other failures are only
                    // logged.
                    if (error is AuthenticationNotFoundException) {
                        cache.delete()
                        errorPublisher.onNext(Failure.AuthenticationRequired(operation))
                    } else {
                        Log.warn("Error creating operation for add: ${error.message}")
                    }
                    // Undoes the entry added above, since no effect will ever dispatch its
                    // RemoveOperation.
                    newState.operations.remove(identifiableOperation)
                    return newState to emptyList()
                }
            }

            is ListApiCommand.RemoveOperation -> {
                // Matches by uuid; an unknown or already removed id leaves operations unchanged.
                newState.operations.removeAll { it.id == command.operationId }
            }

            is ListApiCommand.SaveAdded -> {
                // items is a set, so adding an id that is already present changes nothing.
                newState.items.add(ListApiItem(command.itemId))
            }
            is ListApiCommand.Delete -> {
                // Delete follows the same cap, uuid and request steps as Add.
                val operation = Operation.Delete(listId, command.itemId)
                if (newState.operations.size >= maxOperations) {
                    errorPublisher.onNext(Failure.TooManyOperations(operation))
                    return newState to emptyList()
                }
                val operationUuid = uuidSource()
                val identifiableOperation = IdentifiableOperation(operation, operationUuid)
                newState.operations += identifiableOperation
                try {
                    val request = networking.makeDeleteRequest(operation)
                    // On success, RemoveDelete drops the item locally before the refresh from
                    // StartUpdate replaces the whole set.
                    return newState to listOf(
                        Effect { dispatch ->
                            networking.delete(operation, request)
                                .observeOn(scheduler)
                                .subscribeBy(
                                    onError = { error ->
                                        dispatch(
                                            ListApiCommand.RemoveOperation(operationUuid)
                                        )
                                        errorPublisher.onNext(
                                            error as? Failure
                                                ?: Failure.Unknown(operation, error)
                                        )
                                    },
                                    onSuccess = {
                                        dispatch(
                                            ListApiCommand.RemoveDelete(
                                                itemId = command.itemId
                                            )
                                        )
                                        dispatch(
                                            ListApiCommand.RemoveOperation(operationUuid)
                                        )
                                        dispatch(ListApiCommand.StartUpdate)
                                    },
                                ).disposeIn(disposeBag)
                        }
                    )
                } catch (error: Exception) {
                    if (error is AuthenticationNotFoundException) {
                        cache.delete()
                        errorPublisher.onNext(Failure.AuthenticationRequired(operation))
                    } else {
                        Log.warn("Error creating operation for delete: ${error.message}")
                    }
                    newState.operations.remove(identifiableOperation)
                    return newState to emptyList()
                }
            }

            is ListApiCommand.RemoveDelete -> {
                // Matches by data class equality, which here means by id alone.
                newState.items.remove(ListApiItem(command.itemId))
            }

            // Refreshes the whole list without recording a pending operation, so it is not limited
            // by maxOperations.
            ListApiCommand.StartUpdate -> {
                try {
                    val request = networking.makeGetAllRequest()
                    // On success, the raw payload is cached first, then the mapped items replace
                    // the state's items. On error, state is untouched and the failure is reported
                    // against Operation.GetAll.
                    return newState to listOf(
                        Effect { dispatch ->
                            networking.getAll(request)
                                .observeOn(scheduler)
                                .subscribeBy(
                                    onError = { error ->
                                        errorPublisher.onNext(
                                            error as? Failure
                                                ?: Failure.Unknown(Operation.GetAll, error)
                                        )
                                    },
                                    onSuccess = { container ->
                                        dispatch(
                                            ListApiCommand.Cache(container.rawData)
                                        )
                                        dispatch(
                                            ListApiCommand.UpdateWithItems(
                                                container.listApiData.mapToItem(listId).toSet()
                                            )
                                        )
                                    },
                                ).disposeIn(disposeBag)
                        }
                    )
                } catch (error: Exception) {
                    Log.warn("Error creating operation for get all: ${error.message}")
                    // Without authentication, the cache, items and operations are all cleared, but
                    // no AuthenticationRequired failure is published here.
                    if (error is AuthenticationNotFoundException) {
                        cache.delete()
                        newState.items.clear()
                        newState.operations.clear()
                    }
                    return newState to emptyList()
                }
            }
            is ListApiCommand.UpdateWithItems -> {
                // Replaces rather than merges, so local items missing from the incoming set are
                // dropped.
                newState.items = command.items.toMutableSet()
            }
            is ListApiCommand.Cache -> {
                // Writes the cache directly during reduce instead of through an effect; items and
                // operations stay as they were.
                cache.cache(command.data)
            }
            is ListApiCommand.ReadCache -> {
                // Loads cached raw data and feeds it through the same UpdateWithItems path as a
                // network refresh.
                try {
                    return newState to listOf(
                        Effect { dispatch ->
                            cache.read()
                                .observeOn(scheduler)
                                .subscribeBy(
                                    onSuccess = { rawCache ->
                                        val data = try {
                                            // Data that fails to parse is logged and skipped,
                                            // leaving the current items as they are.
                                            bookshelfListParser.parse(rawCache)
                                        } catch (error: Exception) {
                                            Log.warn("Error reading cache: ${error.message}")
                                            return@subscribeBy
                                        }
                                        dispatch(
                                            ListApiCommand.UpdateWithItems(
                                                data.mapToItem(listId).toSet()
                                            )
                                        )
                                    },
                                ).disposeIn(disposeBag)
                        }
                    )
                } catch (error: Exception) {
                    Log.warn("Error reading cache: ${error.message}")
                    return newState to emptyList()
                }
            }
        }
        // Reached only by commands that edit state or write the cache, none of which produce
        // effects.
        return newState to emptyList()
    }
}

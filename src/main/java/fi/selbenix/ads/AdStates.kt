package fi.selbenix.ads

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Contains the current and persisted known states of ads by container.
 */
class AdStates(executor: Executor) {
    /**
     * Keyed by UUID, not container, so one entry can be shared by several containers. These maps
     * have no locking and are only used on the main thread.
     */
    private var states = mutableMapOf<UUID, AdState>()

    // Keys are the container.dir paths.
    private var containers = mutableMapOf<String, MutableSet<Ad>>()
    private val adDiskMapper = AdDiskMapper(executor)

    fun getState(uuid: UUID): AdState? {
        Assertions.assertMainThread()

        return states[uuid]
    }

    @JvmOverloads
    fun getExistingAd(uuid: UUID, excludeContainerDir: File? = null): Ad? {
        Assertions.assertMainThread()

        // The state check is per UUID, so an ad only counts if it is EXISTS, COPYING or
        // DOWNLOADING. Passing excludeContainerDir finds references from other containers.
        return containers.values.asSequence().flatten().firstOrNull {
            it.uuid == uuid &&
                it.containerDir != excludeContainerDir &&
                AdState.isOrWillBeAvailableOnDisk(this.states[uuid])
        }
    }

    fun removeAd(uuid: UUID, containerDir: File) {
        Assertions.assertMainThread()

        adDiskMapper.remove(uuid, containerDir)
        containers[containerDir.path]?.removeAll { it.uuid == uuid }

        // The current container is excluded, so DELETED is set only when no other container still
        // references this UUID with data on or coming to disk.
        val existingAd = getExistingAd(uuid, containerDir)
        // There are no files to reference, mark the ad as DELETED.
        if (existingAd == null) {
            states[uuid] = AdState.DELETED
        }
    }

    /**
     * Does not set a state; the ad has none until setState is called. The Set ignores an ad equal
     * to one already stored.
     */
    fun add(ad: Ad) {
        Assertions.assertMainThread()

        // Make sure we have a Set in this container dir.
        containers.getOrPut(ad.containerDir.path) { mutableSetOf() }.add(ad)
    }

    fun getAd(identifier: String, containerDir: File): Ad? {
        Assertions.assertMainThread()

        // Returns the first match only, so identifiers are expected to be unique within a
        // container.
        containers[containerDir.path]?.firstOrNull { it.identifier == identifier }?.let {
            return it
        }
        Log.debug { "Ad not found with id '$identifier' in container: ${containerDir.path}" }

        return null
    }

    fun getAdIdentifiers(containerDir: File): List<String> {
        Assertions.assertMainThread()

        return containers[containerDir.path]?.map { it.identifier } ?: listOf()
    }

    fun getState(identifier: String, containerDir: File): AdState? {
        Assertions.assertMainThread()

        // Returns null both when the ad is missing and when it has no state, with the same log
        // message.
        containers[containerDir.path]?.firstOrNull { it.identifier == identifier }?.uuid?.let { uuid ->
            states[uuid]?.let { adState ->
                return adState
            }
        }
        Log.debug { "Ad not found with id '$identifier' in container: ${containerDir.path}" }

        return null
    }

    /**
     * Deletes an ad with given id.
     *
     * @param identifier Identifier to delete
     * @param containerDir Container dir in which the ad was
     * @return dir of the ad, if the ad was deleted and its directory can be deleted.
     * Otherwise returns null.
     */
    fun removeAd(identifier: String, containerDir: File): File? {
        Assertions.assertMainThread()

        val ad = getAd(identifier, containerDir)
        adDiskMapper.remove(identifier, containerDir)

        if (ad != null) {
            // If the same UUID is still listed in this container, its files are kept and the state
            // is left unchanged.
            containers[containerDir.path]?.remove(ad)
            val uuidStillInContainer = containers[containerDir.path]?.any { it.uuid == ad.uuid } == true

            val existingAd = getExistingAd(ad.uuid)

            // The ad UUID is still referenced in the container, keep its state and directory.
            if (uuidStillInContainer) {
                return null
            }

            // There are no other identifiers using the same ad UUID, mark the ad as DELETED.
            if (existingAd == null) {
                states[ad.uuid] = AdState.DELETED

                // Send the directory to delete back to the caller.
                return ad.dir
            }
        }

        return null
    }

    /**
     * A UUID still referenced from another container keeps its state. An unknown container is a
     * no-op.
     */
    fun removeContainer(containerDir: File) {
        Assertions.assertMainThread()

        val ads = containers.remove(containerDir.path)

        if (ads != null) {
            adDiskMapper.remove(containerDir)

            ads.forEach {
                val existingAd = getExistingAd(it.uuid, containerDir)

                // There are no other containers using the same ad UUID, mark the ad as DELETED.
                if (existingAd == null) {
                    states[it.uuid] = AdState.DELETED
                }
            }
        }
    }

    fun setState(state: AdState, uuid: UUID, containerDir: File) {
        Assertions.assertMainThread()

        // Does nothing if the UUID is not registered in this container, so add must come first.
        val ads = containers[containerDir.path]

        if (ads != null) {
            val filtered = ads.filter { it.uuid == uuid }

            filtered.forEach {
                states[it.uuid] = state

                // Only EXISTS is passed to adDiskMapper; transitional and DELETED states are not
                // recorded there.
                if (state == AdState.EXISTS) {
                    adDiskMapper.add(it)
                }
            }
        }
    }

    fun interface StartCompletionHandler {
        fun loadingCompleted()
    }

    /**
     * The maps are replaced wholesale when loading completes. Calls made before then see the empty
     * initial maps.
     */
    fun startManager(baseDir: File, handler: StartCompletionHandler) {
        AdStateLoader(adDiskMapper).loadState(baseDir) { loadedAdContainers, loadedStates ->
            this.containers = loadedAdContainers
            this.states = loadedStates

            handler.loadingCompleted()
        }
    }

    /**
     * For all persisted containers: verifies that the file exist and marks the container for
     * deletion if the file does not exist. Using the recently read in AdContainers to check that.
     *
     * For all persisted ads: checks that the ad has AdState.EXISTS but does not have an
     * existing dir or local index. If they are not there then mark the ad for deletion. Using
     * recently read in ads to check for that.
     */
    fun verifyAllAds() {
        Assertions.assertMainThread()

        // Deletions are collected first and applied after the loop, so no removal runs while
        // containers is being iterated.
        val containersToDelete = mutableListOf<File>()
        val adsToDelete = mutableListOf<Ad>()

        containers.forEach { (path, ads) ->
            val containerDir = File(path)

            if (!containerDir.exists()) {
                // Mark the entire container for deletion.
                Log.debug { "Marking container for deletion: $path" }
                containersToDelete.add(containerDir)
            } else {
                // Only mark individual ads for deletion if the containerDir is still there.
                ads.forEach { ad ->

                    val state = this.states[ad.uuid]

                    // If the ad has an exists state, but the file can't be found, or the index can't
                    // be found. Then mark this to be removed.
                    if (state == AdState.EXISTS) {
                        // Missing either the ad dir or its local index is enough to mark the ad.
                        if (!ad.dir.exists() || !ad.localIndex.exists()) {
                            Log.debug { "Marking ad for deletion: $ad" }
                            adsToDelete.add(ad)
                        }
                    }
                }
            }
        }

        // Delete the containers.
        if (containersToDelete.isNotEmpty()) {
            Log.debug { "Deleting containers." }
            containersToDelete.forEach {
                removeContainer(it)
            }
        }

        // Delete the ads.
        if (adsToDelete.isNotEmpty()) {
            Log.debug { "Deleting ads." }
            adsToDelete.forEach {
                removeAd(it.uuid, it.containerDir)
            }
        }
    }
}

/*
 * Keeps an in-memory index of ads grouped by their container directory path and mirrors it to a
 * JSON file in a base directory. loadContainers must run first: it sets the base directory that
 * every save uses and replaces the index with the decoded file when that file can be read. Each
 * add or remove changes the index on the calling thread, then queues a write of a snapshot on the
 * executor.
 */
package fi.selbenix.ads

import fi.selbenix.common.Helpers
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.Log

import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

internal class AdDiskMapper(private val executor: Executor) {
    /**
     * Assigned only by loadContainers; any mutation that saves before then fails, because
     * saveAdDataAsync reads this field.
     */
    private lateinit var baseDirectory: File
    private val json: Json = JsonSerialization.default
    private var containers: MutableMap<String, MutableSet<Ad>> = mutableMapOf()

    fun add(ad: Ad) {
        val containerKey = ad.containerDir.path
        val container = containers.getOrPut(containerKey) {
            mutableSetOf()
        }

        // An ad is a duplicate only when both uuid and identifier match; sharing just one still
        // adds it, and a duplicate triggers no write.
        if (container.none { it.uuid == ad.uuid && it.identifier == ad.identifier }) {
            container.add(ad)
            containers[containerKey] = container
            saveAdDataAsync()
        }
    }

    fun remove(identifier: String, ad: File) {
        // Removes every ad in that container with this identifier; an unknown container path
        // causes no write.
        containers[ad.path]?.let { container ->
            container.removeIf { it.identifier == identifier }
            saveAdDataAsync()
        }
    }

    fun remove(uuid: UUID, ad: File) {
        containers[ad.path]?.let { container ->
            container.removeIf { it.uuid == uuid }
            saveAdDataAsync()
        }
    }

    fun remove(ad: File) {
        // Drops the whole container and writes even when the path was not present.
        containers.remove(ad.path)
        saveAdDataAsync()
    }

    private fun getAdStateFile(baseDirectory: File): File {
        return File(baseDirectory, "adstates-v2.json")
    }

    private fun loadAds(baseDirectory: File): MutableMap<String, MutableSet<Ad>>? {
        val contents = Helpers.loadStringFromDisk(getAdStateFile(baseDirectory))
        if (contents == null) {
            Log.warn("Could not load ad state data.")
            return null
        }

        // A decode failure is logged and yields null, so loadContainers keeps the map it already
        // has.
        return runCatching {
            json.decodeFromString<MutableMap<String, MutableSet<Ad>>>(contents)
        }.onFailure {
            Log.warn(it)
        }.getOrNull()
    }

    private fun saveAdDataAsync() {
        val baseDirectory = baseDirectory
        // Snapshot the sets so the background write doesn't see later changes
        val containerCopy = containers.mapValues { it.value.toSet() }
        executor.execute {
            val contents = json.encodeToJsonElement<Map<String, Set<Ad>>>(containerCopy).toString()
            Helpers.saveStringToDisk(getAdStateFile(baseDirectory), contents)
        }
    }

    fun loadContainers(baseDirectory: File): Map<String, Set<Ad>> {
        this.baseDirectory = baseDirectory
        // On a missing or undecodable file the existing map stays, which is empty on a first load.
        loadAds(baseDirectory)?.let {
            containers = it
        }
        // Returns the live map itself, so later adds and removes show through it.
        return containers
    }
}

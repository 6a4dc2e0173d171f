/*
 * Reads version metadata from an organization's SQLite catalog file and applies line-based SQL
 * diffs to it. Each public call opens the database, does its work, then closes it, so the handle
 * in db lives only for one call. applyDiff first checks the diff's JSON header against the
 * catalog's stored issues hash through metadataWithDatabaseOpen. It then runs every statement line
 * inside one transaction. Failures are logged or reported rather than thrown.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.text.TextUtils
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase
import java.io.File
import org.json.JSONObject

internal class OrganizationCatalogDatabase(val organization: String, val file: File) {

    /**
     * Set by open and cleared by close; it stays null when the file is missing or could not be
     * opened.
     */
    private var db: SQLiteDatabase? = null

    val path: String
        get() = file.absolutePath

    data class MetaData(val issuesHash: String, val generation: String, val previousIssuesHash: String?)

    /**
     * Returns null if the file is missing or cannot be opened, since metadataWithDatabaseOpen then
     * sees no handle.
     */
    fun metadata(): MetaData? {
        open()
        val metaData = this.metadataWithDatabaseOpen()
        close()
        return metaData
    }

    /**
     * Needs open() first. Reads the meta table as key/value rows, where column 0 is the key and
     * column 1 the value, and skips unknown keys. MetaData is built only when both issues_hash and
     * generation were found; previous_issues_hash may stay null. Query or read errors are logged,
     * and whatever was read before the error is kept.
     */
    private fun metadataWithDatabaseOpen(): MetaData? {
        var metaData: MetaData? = null
        var issuesHash: String? = null
        var generation: String? = null
        var previousIssuesHash: String? = null

        val cursor: Cursor? = try {
            val db = this.db ?: return null
            db.rawQuery("SELECT * FROM meta", null) ?: return null
        } catch (e: Exception) {
            Log.error("Getting metadata from $organization: ${e.localizedMessage}")
            null
        }

        // use closes the cursor even if reading throws.
        cursor?.use {
            try {
                while (cursor.moveToNext()) {
                    val key = cursor.getString(0) ?: continue
                    when (key) {
                        "issues_hash" -> issuesHash = cursor.getString(1)
                        "generation" -> generation = cursor.getString(1)
                        "previous_issues_hash" -> previousIssuesHash = cursor.getString(1)
                    }
                }
            } catch (e: Exception) {
                Log.error("Getting metadata from $organization: ${e.localizedMessage}")
            }
        }

        issuesHash?.also { localIssuesHash ->
            generation?.also { localGeneration ->
                Log.info("Metadata for $organization is $issuesHash")
                metaData = MetaData(localIssuesHash, localGeneration, previousIssuesHash)
            }
        }

        return metaData
    }

    /**
     * Does nothing if already open; a missing file or an open error leaves db null without
     * throwing.
     */
    private fun open() {
        if (db == null) {
            if (!file.exists()) {
                Log.verbose { "Database doesn't exist: $path" }
                return
            }
            db = try {
                SQLiteDatabase.openDatabase(path, null, 2)
            } catch (e: Exception) {
                null
            }
        }
    }

    private fun close() {
        db?.close()
        db = null
    }

    /**
     * A null line passes. Otherwise the header's previous_issues_hash must equal the catalog's
     * current issues_hash: a header of {"previous_issues_hash":"a1"} passes only if meta holds
     * issues_hash a1. Unreadable metadata, a mismatch or unparsable JSON each send an error report
     * and return false. Needs db already open.
     */
    private fun validateDiffPreconditions(request: String?): Boolean =
        if (request == null) {
            true
        } else {
            // The first line of a diff carries a JSON header after this prefix
            val metadata = request.removePrefix("-- richie-sqlite-diff-merged: ")
            try {
                val expectedHash = JSONObject(metadata).getString("previous_issues_hash")
                val metaData = metadataWithDatabaseOpen()
                if (metaData == null) {
                    RichieErrorReporting.sendErrorReport(
                        "Unable to apply diff", "Can't read metadata from catalog DB",
                        mapOf("DIFF_INFO" to request)
                    )
                    false
                } else if (metaData.issuesHash != expectedHash) {
                    RichieErrorReporting.sendErrorReport(
                        "Unable to apply diff", "Catalog DB hash doesn't match",
                        mapOf("DIFF_INFO" to request)
                    )
                    false
                } else {
                    true
                }
            } catch (exception: Exception) {
                RichieErrorReporting.sendErrorReport(
                    "Unable to apply diff", "Catalog diff head can't be parsed",
                    mapOf("DIFF_INFO" to request)
                )
                false
            }
        }

    /**
     * Empty input counts as applied. A non-empty request always yields a first line, so if db
     * stays null the metadata read in the precondition check fails and false is returned.
     */
    fun applyDiff(request: String): Boolean {
        if (TextUtils.isEmpty(request)) return true
        open()

        var applied = true

        val lines = request.split("\n")
        val first = lines.firstOrNull()?.trim()
        if (!validateDiffPreconditions(first)) {
            close()
            return false
        }

        db?.also { db ->

            db.beginTransaction()

            try {
                // The header line is iterated too, but after trimming it starts with "--" and is
                // skipped.
                for (line in lines) {
                    val request = line.trim()
                    // Data-changing statements go through execSQL; any other non-blank,
                    // non-comment line runs as a query whose cursor is closed at once.
                    if (request.startsWith("INSERT") ||
                        request.startsWith("UPDATE") ||
                        request.startsWith("DELETE")) {
                        db.execSQL(request)
                    } else if (request.trim().startsWith("--")) {
                        // ignore comments
                    } else if (!request.isBlank()) {
                        db.rawQuery(request, null).close()
                    }
                }
                // Reached only when every line ran without throwing; otherwise endTransaction
                // rolls back, so a diff applies all-or-nothing.
                db.setTransactionSuccessful()
            } catch (exception: Exception) {
                Log.error("Error applying diff")
                applied = false
                val extra = mapOf<String, String?>(
                    "Exception message" to exception.message,
                    "Exception class name" to exception.javaClass.name
                )
                RichieErrorReporting.sendErrorReport("Exception applying diff to DB", "Catalog DB Diff", extra)
            } finally {
                db.endTransaction()
            }
        }

        // Runs on every path past the precondition check, so the next call opens a fresh handle.
        close()

        return applied
    }

}

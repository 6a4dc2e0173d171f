/*
 * Builds a CronetEngine for downloads, preferring the Google Play Services Cronet provider and
 * falling back to Cronet's Java implementation when the provider install fails or the Play-backed
 * engine cannot be built. create decides the provider once and keeps that decision in
 * usePlayCronetEngine for the life of the object. It then passes the chosen builder to
 * buildEngine, which enables HTTP/2 and Brotli, adds public key pins unless skipped, and
 * optionally sets up a disk HTTP cache. Calls are synchronized and must run off the main thread
 * because the provider install waits on a task.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.net.CronetProviderInstaller
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import java.io.File
import java.util.GregorianCalendar
import org.chromium.net.CronetEngine
import org.chromium.net.impl.JavaCronetProvider
import com.google.android.gms.tasks.Tasks

public object CronetFactory {

    public data class CacheConfig(
        public val cacheDir: File,
        public val cacheSize: Long,
    )

    /**
     * Null until the first create call finishes the install attempt; afterwards it is true or
     * false, and the install is never attempted again.
     */
    private var usePlayCronetEngine: Boolean? = null

    @JvmOverloads
    @Synchronized
    public fun create(context: Context, skipPinning: Boolean, config: CacheConfig? = null): CronetEngine {
        // Tasks.await below blocks the calling thread until the install task finishes.
        Assertions.assertNotMainThread()

        // installProvider() blocks unfortunately, so cache the result so we only call that once.
        val usePlayCronetEngine = usePlayCronetEngine ?: try {
            Tasks.await(CronetProviderInstaller.installProvider(context))
            true
        } catch (t: Throwable) {
            Log.warn(t)
            // A repairable Play Services error is only logged, and the code still falls back to
            // the Java provider.
            if (t.cause is GooglePlayServicesRepairableException) {
                Log.debug { "Google Play Services repairable. Not doing anything for now." }
            }
            false
        }
        this.usePlayCronetEngine = usePlayCronetEngine

        val result = if (usePlayCronetEngine) {
            buildEngine(CronetEngine.Builder(context), skipPinning, config)
        } else {
            null
        }

        // A null from the Play path, whether that path was skipped or its build failed, falls
        // through to the Java provider builder.
        return result ?: buildEngine(JavaCronetProvider(context).createBuilder(), skipPinning, config)!!
    }

    private fun buildEngine(builder: CronetEngine.Builder, skipPinning: Boolean, config: CacheConfig?): CronetEngine? {
        return try {
            val builder = builder
                .enableHttp2(true)
                .enableBrotli(true)

            // Both hosts share one pin set, and passing false for includeSubdomains limits the
            // pins to those exact host names.
            if (!skipPinning) {
                val publicKeyPins = certificatePublicKeysMatchingFingerprints()
                // 2100-01-01
                val expirationDate = GregorianCalendar(2100, 0, 1).time
                builder.addPublicKeyPins("appdata.provider.example", publicKeyPins, false, expirationDate)
                builder.addPublicKeyPins("data.provider.example", publicKeyPins, false, expirationDate)
            }

            config?.let {
                // Created first so that the storage path handed to Cronet names an existing
                // directory.
                FileExtensionsKt.ensureDirExists(it.cacheDir)

                builder.setStoragePath(it.cacheDir.absolutePath)
                builder.enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, it.cacheSize)
            }

            builder.build()
        } catch (t: Throwable) {
            Log.warn(t)
            null
        }
    }
}

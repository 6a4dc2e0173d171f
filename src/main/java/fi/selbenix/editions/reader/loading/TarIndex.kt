/*
 * Reads a tar archive stored in a file, optionally passing its bytes through TarIndexKt.stream
 * with a key and IV given as hex strings. create turns those strings into bytes and asks
 * TarIndexKt.scan for a map of entries. Each Entry records a path, an offset, a size and its own
 * IV, which entryStream and entryBytes use to open one entry on its own. extract unpacks the whole
 * archive into a directory and refuses any entry name that resolves outside it, while decrypt
 * copies the whole stream into one file. TarIndex and Entry are Parcelable, so an index can be
 * rebuilt from a parcel without calling scan again.
 */
package fi.selbenix.editions.reader.loading

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.util.StringUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.LinkedHashMap
import javax.crypto.NoSuchPaddingException
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

/**
 * key and iv may be null and are handed unchanged to TarIndexKt.stream; entries maps a name to
 * where that entry starts.
 */
internal class TarIndex private constructor(private val file: File, private val key: ByteArray?, private val iv: ByteArray?, val entries: Map<String, Entry>) : Parcelable {
    /**
     * offset is the byte position entryStream skips to, and fileIv takes the place of the
     * archive-wide iv for that entry.
     */
    data class Entry(val path: String, val offset: Long, val size: Long, val fileIv: ByteArray?) : Parcelable {
        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(path)
            parcel.writeLong(offset)
            parcel.writeLong(size)
            parcel.writeByteArray(fileIv)
        }
        companion object CREATOR : Parcelable.Creator<Entry> {
            /**
             * Fields are read in the same order writeToParcel writes them; createByteArray returns
             * null where a null array was written.
             */
            override fun createFromParcel(parcel: Parcel) = Entry(
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readLong(),
                parcel.createByteArray()
            )

            override fun newArray(size: Int) = Array<Entry?>(size) { null }
        }
    }
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TarIndex> = object : Parcelable.Creator<TarIndex> {
            // Reads the file, key, iv, count and then count name and Entry pairs, which is exactly
            // the order writeToParcel uses.
            override fun createFromParcel(parcel: Parcel): TarIndex {
                val file = parcel.readSerializable() as File
                val key = parcel.createByteArray()
                val iv = parcel.createByteArray()
                val size = parcel.readInt()
                // LinkedHashMap keeps the entries in the order they were written.
                val map = LinkedHashMap<String, Entry>(size)
                for (i in 0 until size)
                    map[parcel.readString()!!] = Entry.CREATOR.createFromParcel(parcel)

                return TarIndex(
                    file,
                    key,
                    iv,
                    map
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<TarIndex>(size)
        }

        fun create(file: File, key: String?, iv: String?): TarIndex {
            val keyBytes = key?.let { StringUtils.hexStringToByteArray(it) }
            val ivBytes = iv?.let { StringUtils.hexStringToByteArray(it) }
            // If scan returns null, the index is built with no entries.
            return TarIndex(file, keyBytes, ivBytes, TarIndexKt.scan(file, keyBytes, ivBytes) ?: mapOf())
        }
    }

    override fun describeContents() = 0

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class
    )
    fun extract(targetDirectory: File) {
        val input = FileInputStream(file)
        val stream = TarIndexKt.stream(input, key, iv)
        val tar = TarArchiveInputStream(stream)
        var tarEntry: TarArchiveEntry? = tar.nextTarEntry
        while (tarEntry != null) {
            if (tarEntry.isDirectory) {
                // Directory entries only create folders, checked against targetDirectory like
                // files are.
                entryTarget(targetDirectory, tarEntry.name).mkdirs()
            } else {
                val buffer = ByteArray(8192)

                var bytesRead = 0
                val output = FileOutputStream(entryTarget(targetDirectory, tarEntry.name))
                // tar.read returns -1 at the end of the current entry, so each output file gets
                // only its own bytes; bytesRead starts at 0 so the loop runs at least once.
                while (bytesRead != -1) {
                    bytesRead = tar.read(buffer, 0, 8192);
                    if (bytesRead >= 0)
                        output.write(buffer, 0, bytesRead)
                }
                output.close()
                Log.verbose("Extracted file: ${tarEntry.name}")
            }
            tarEntry = tar.nextTarEntry
        }
        tar.close()
    }

    @Throws(IOException::class)
    private fun entryTarget(targetDirectory: File, name: String): File {
        // Canonical paths resolve ".." and links before the check, so base /data/out with name
        // "../x" gives /data/x, which fails the prefix test and throws.
        val base = targetDirectory.canonicalFile
        val target = File(base, name).canonicalFile
        // The trailing separator keeps a sibling such as /data/outX from passing as inside
        // /data/out.
        val prefix = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
        if (target != base && !target.path.startsWith(prefix)) {
            throw IOException("Archive entry is outside of the target directory: $name")
        }
        return target
    }

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(targetFile: File) {
        val input = FileInputStream(file)
        val stream = TarIndexKt.stream(input, key, iv)

        // Copies the whole stream, not one entry, into targetFile in 8192-byte chunks.
        val buffer = ByteArray(8192)
        var bytesRead = 0
        val output = FileOutputStream(targetFile)
        while (bytesRead != -1) {
            bytesRead = stream.read(buffer, 0, 8192)
            if (bytesRead >= 0) output.write(buffer, 0, bytesRead)
        }
        output.close()
        stream.close()
        input.close()
    }

    @Throws(IOException::class)
    fun entryBytes(entry: Entry): ByteArray? {
        val stream = entryStream(entry)
        val buffer = ByteArray(8192)
        var bytesRead = 0
        // The buffer is sized from entry.size up front; reading still stops at the end of the
        // entry.
        val output = ByteArrayOutputStream(entry.size.toInt())
        try {
            while (bytesRead != -1) {
                bytesRead = stream.read(buffer, 0, 8192)
                if (bytesRead >= 0) output.write(buffer, 0, bytesRead)
            }
            return output.toByteArray()
        } catch (e: Exception) {
            Log.error(e)
        } finally {
            stream.close()
            output.close()
        }
        return null
    }

    // Each entry is encrypted on its own, starting at its offset in the archive
    @Throws(FileNotFoundException::class)
    fun entryStream(entry: Entry): InputStream {
        val input = FileInputStream(file)
        input.skip(entry.offset)
        // Uses the entry's own IV, not the archive-wide one.
        val decodedStream = TarIndexKt.stream(input, key, entry.fileIv)
        val tar = TarArchiveInputStream(decodedStream)
        // Moves past the entry header, so reads from the returned stream give that entry's
        // content.
        tar.nextTarEntry
        return tar
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(file)
        parcel.writeByteArray(key)
        parcel.writeByteArray(iv)
        // The count goes before the pairs so CREATOR knows how many name and Entry pairs to read.
        parcel.writeInt(entries.size)
        for ((key, value) in entries.entries) {
            parcel.writeString(key)
            value.writeToParcel(parcel, flags)
        }
    }
}

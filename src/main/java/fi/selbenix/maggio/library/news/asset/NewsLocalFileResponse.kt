/*
 * Builds a WebView response whose body is a stream that is handed a local file once that file is
 * on disk. create wraps the stream from createFileWaitingInputStream with the given MIME type and
 * a null encoding. That method returns the stream at once and schedules loadFromDisk on the
 * service. loadFromDisk hands over the file straight away if it exists; otherwise a
 * LocalFileObserver, given the same service and executor, calls back to hand it over.
 */
package fi.selbenix.maggio.library.news.asset

import android.webkit.WebResourceResponse
import fi.selbenix.maggio.library.util.LocalFileObserver
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class NewsLocalFileResponse
{
    @Suppress("RedundantVisibilityModifier")
    public companion object Factory
    {
        private fun loadFromDisk(
            path: String,
            stream: BlockingFileInputStream,
            service: ScheduledExecutorService,
            executor: Executor
        ) {
            val file = File(path)
            if (file.exists()) {
                stream.fileIsOnDisk(file)
                return
            }

            val fileObserver = LocalFileObserver(
                path,
                service,
                executor
            ) {
                stream.fileIsOnDisk(file)
            }
        }

        fun create(
            path: String,
            mimeType: String,
            service: ScheduledExecutorService,
            executor: Executor
        ): WebResourceResponse {
            val stream = createFileWaitingInputStream(
                path = path,
                service = service,
                executor = executor
            )
            return WebResourceResponse(mimeType, null, stream)
        }

        fun createFileWaitingInputStream(
            path: String,
            service: ScheduledExecutorService,
            executor: Executor
        ): InputStream {
            val stream = BlockingFileInputStream()
            // The disk check runs on the service after 1 ms rather than on the caller's thread, so
            // create returns without touching the file system.
            service.schedule({
                loadFromDisk(
                    path = path,
                    stream = stream,
                    service = service,
                    executor = executor
                )
            }, 1, TimeUnit.MILLISECONDS)
            return stream
        }
    }
}

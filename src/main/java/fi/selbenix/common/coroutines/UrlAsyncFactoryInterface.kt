package fi.selbenix.common.coroutines

import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import kotlinx.coroutines.flow.Flow

/** Runs URL downloads as coroutines or flows. */
interface UrlAsyncFactoryInterface {
    suspend fun makeMemory(request: UrlDownloadRequest): UrlDownloadResponse.Memory

    /** The request must name a destination file. */
    suspend fun makeFile(request: UrlDownloadRequest): UrlDownloadResponse.File

    suspend fun makeMemory(url: String): UrlDownloadResponse.Memory

    fun makeMemoryFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<UrlDownloadResponse.Memory>>

    fun makeFileFlow(request: UrlDownloadRequest): Flow<AsyncDownloadEvent<UrlDownloadResponse.File>>
}

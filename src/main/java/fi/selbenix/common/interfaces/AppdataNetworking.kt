package fi.selbenix.common.interfaces

/** The download queue for the app's data, whose downloads carry the SDK's headers. */
interface AppdataNetworking : IUrlDownloadQueue, UrlDownloadFactory

package fi.selbenix.common.urldownload

import org.chromium.net.CronetException

/** The request was canceled because it took longer than the download's timeouts allow. */
class TimeoutException : CronetException("Request timed out", null)

package fi.selbenix.common.urldownload

import org.chromium.net.CronetException

/** The server answered 416: the requested range starts past the end of the file. */
class UnsatisfiableRangeException : CronetException("Requested range not satisfiable", null)

/*
 * Gives the first ten characters of the embedded SDK commit hash, or an empty string if the
 * extension yields null.
 */
package fi.selbenix.common.utils

import fi.selbenix.common.extensions.StringKt

fun richieSdkGitCommitHash() = StringKt.ifNotNullOrBlank("9263dbbb5a45b67440132f2d929b8f35c60cbbac")?.take(10)
 ?: ""

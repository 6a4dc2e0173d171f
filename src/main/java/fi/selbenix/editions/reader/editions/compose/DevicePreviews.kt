package fi.selbenix.editions.reader.editions.compose

/**
 * Marks a composable meant to be previewed at phone and tablet sizes. The preview tooling is not
 * part of this build, so the mark only documents that intent.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION)
annotation class DevicePreviews

/*
 * Holds edition settings; storage location defaults to StorageOption.INTERNAL.
 */
package fi.selbenix.editions

import fi.selbenix.common.StorageOption

data class EditionsConfiguration(
    val storageLocation: StorageOption = StorageOption.INTERNAL
)

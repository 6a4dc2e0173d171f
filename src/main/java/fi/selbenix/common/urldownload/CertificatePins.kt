package fi.selbenix.common.urldownload

import android.util.Base64

/**
 * Base64 SHA-256 hashes of the public keys that the maker's certificates for the pinned hosts must
 * match. The production pins are not part of this tree, so the list is empty and pinning adds no
 * key.
 */
private val PINNED_PUBLIC_KEY_SHA256: List<String> = emptyList()

internal fun certificatePublicKeysMatchingFingerprints(): Set<ByteArray> =
    PINNED_PUBLIC_KEY_SHA256.map { Base64.decode(it, Base64.DEFAULT) }.toSet()

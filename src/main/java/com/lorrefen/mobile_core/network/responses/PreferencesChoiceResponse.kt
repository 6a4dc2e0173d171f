/*
 * Models a preferences choice reply for kotlinx.serialization; only uuid is required, and any
 * omitted field decodes as null through its default.
 */
package com.lorrefen.mobile_core.network.responses

import com.lorrefen.mobile_core.models.consents.PreferencesConsent.PreferencesStatus
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * dateCreated decodes from an ISO-8601 string.
 */
@Serializable
data class PreferencesChoiceResponse(
    val uuid: String,
    val configurationId: String? = null,
    val dateCreated: Instant? = null,
    val status: List<PreferencesStatus>? = null,
    val rejectedStatus: List<PreferencesStatus>? = null
)

/*
 * Bundles the inputs for one synthetic record save; the initial core id and version may be omitted
 * and default to null.
 */
package com.velteren.field.data

import com.velteren.field.domain.PrincipalBinding
import com.velteren.field.domain.SyntheticRecordPayload

data class SaveSyntheticRecordRequest(
    val recordId: String,
    val binding: PrincipalBinding,
    val payload: SyntheticRecordPayload,
    val initialCoreRecordId: String? = null,
    val initialCoreVersion: Long? = null,
    val configurationVersion: String,
    val purposeCode: String,
)

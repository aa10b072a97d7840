package com.velteren.field.domain

/**
 * Prepared synthetic record payload.
 *
 * Both fields must be structured synthetic codes; the model holds no free text.
 */
data class SyntheticRecordPayload(
    val scenarioCode: String,
    val responseCode: String
) {
    init {
        require(SAFE_SYNTHETIC_CODE matches scenarioCode) {
            "scenarioCode must be a structured synthetic code"
        }
        require(SAFE_SYNTHETIC_CODE matches responseCode) {
            "responseCode must be a structured synthetic code"
        }
    }

    companion object {
        const val SCHEMA_VERSION = 1
        const val DATA_MARKER = "SYNTHETIC_ONLY"
        /**
         * The whole string must match, 1 to 64 characters. "SCN_01" passes, while "scn" or "A B"
         * fail.
         */
        private val SAFE_SYNTHETIC_CODE = Regex("[A-Z0-9][A-Z0-9_.:-]{0,63}")
    }
}

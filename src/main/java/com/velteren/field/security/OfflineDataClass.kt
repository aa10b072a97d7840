package com.velteren.field.security

/** The only offline data class supported. */
enum class OfflineDataClass {
    /**
     * With a single value, a when over data classes needs only this branch.
     */
    SYNTHETIC
}

package com.velteren.field.ui

/**
 * Visit status. `ACCEPTED` covers the server-accepted state.
 */
enum class VisitStatusUi {
    NOT_STARTED,
    IN_PROGRESS,
    PAUSED,
    /**
     * Complete on the device, but not yet accepted by the server.
     */
    LOCALLY_COMPLETE,
    ACCEPTED,
}

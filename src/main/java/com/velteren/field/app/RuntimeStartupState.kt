/*
 * Startup result: either a usable runtime or a lock reason.
 */
package com.velteren.field.app

sealed interface RuntimeStartupState {
    data class Ready(val runtime: FieldRuntime) : RuntimeStartupState
    data class Locked(val reason: RuntimeLockReason) : RuntimeStartupState
}

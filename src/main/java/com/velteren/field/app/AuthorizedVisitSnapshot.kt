/*
 * Models a visit lookup result: an available, possibly null record, or a lock carrying its offline
 * denial reason.
 */
package com.velteren.field.app

import com.velteren.field.domain.SyntheticFieldRecord
import com.velteren.field.security.OfflineDenialReason

internal sealed interface AuthorizedVisitSnapshot {
    data class Available(val record: SyntheticFieldRecord?) : AuthorizedVisitSnapshot
    data class Locked(val reason: OfflineDenialReason) : AuthorizedVisitSnapshot
}

/*
 * Carries the offline denial reason as a typed field alongside the message.
 */
package com.velteren.field.app

import com.velteren.field.security.OfflineDenialReason

class OfflineAccessDeniedException(
    val reason: OfflineDenialReason,
) : IllegalStateException("Synthetic offline access denied: $reason")

/*
 * Builds each StableCommandIdentity from two independently generated random UUID strings, so every
 * create call yields fresh values.
 */
package com.velteren.field.security

import com.velteren.field.domain.StableCommandIdentity
import java.util.UUID

object RandomStableCommandIdentityFactory : StableCommandIdentityFactory {
    override fun create(): StableCommandIdentity {
        return StableCommandIdentity(
            UUID.randomUUID().toString(),
            UUID.randomUUID().toString(),
        )
    }
}

/*
 * Supplies new StableCommandIdentity values; RandomStableCommandIdentityFactory implements it with
 * random UUIDs.
 */
package com.velteren.field.security

import com.velteren.field.domain.StableCommandIdentity

interface StableCommandIdentityFactory {
    fun create(): StableCommandIdentity
}

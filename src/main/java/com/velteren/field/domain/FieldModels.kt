/*
 * Validates an opaque identifier, throwing IllegalArgumentException with the field name on the
 * first failed rule.
 */
package com.velteren.field.domain

fun requireOpaqueIdentifier(name: String, value: String) {
    require(value.isNotBlank()) { "$name must not be blank" }
    require(value.length <= 160) { "$name is too long" }
    // Rejects strings containing, for example, a tab or a newline.
    require(value.none { Character.isISOControl(it) }) {
        "$name contains a control character"
    }
}

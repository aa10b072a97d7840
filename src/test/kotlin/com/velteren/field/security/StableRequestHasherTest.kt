/*
 * Checks that StableRequestHasher.sha256Hex depends on map contents, not insertion order, keeps
 * null apart from empty, encodes field boundaries so shifted splits differ, and rejects the key
 * Bad Key.
 */
package com.velteren.field.security

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class StableRequestHasherTest {
    @Test
    fun theHashIgnoresFieldOrderButTellsNullFromEmptyAndShiftedBoundaries() {
        val hash = StableRequestHasher.sha256Hex(linkedMapOf("a" to "1", "b" to null))
        assertEquals(hash, StableRequestHasher.sha256Hex(linkedMapOf("b" to null, "a" to "1")))
        assertNotEquals(hash, StableRequestHasher.sha256Hex(mapOf("a" to "1", "b" to "")))
        // Both maps join to the same characters, so the hashes differ only if the key and value
        // boundary is encoded.
        assertNotEquals(
            StableRequestHasher.sha256Hex(mapOf("ab" to "c")),
            StableRequestHasher.sha256Hex(mapOf("a" to "bc")),
        )
        assertThrows(IllegalArgumentException::class.java) { StableRequestHasher.sha256Hex(mapOf("Bad Key" to "x")) }
    }
}

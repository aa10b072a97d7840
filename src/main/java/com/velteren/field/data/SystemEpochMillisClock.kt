/*
 * Singleton EpochMillisClock backed by System.currentTimeMillis.
 */
package com.velteren.field.data

object SystemEpochMillisClock : EpochMillisClock {
    override fun now(): Long = System.currentTimeMillis()
}

/*
 * Abstracts reading the current time as epoch milliseconds.
 */
package com.velteren.field.data

interface EpochMillisClock {
    fun now(): Long
}

/*
 * Two-value enum telling whether a command result was newly applied or already applied.
 */
package com.velteren.field.local

enum class CommandResultApplication {
    APPLIED,
    ALREADY_APPLIED,
}

/*
 * Lists command kinds; SAVE_SYNTHETIC_RECORD is the only value.
 */
package com.velteren.field.domain

enum class CommandType {
    SAVE_SYNTHETIC_RECORD,
}

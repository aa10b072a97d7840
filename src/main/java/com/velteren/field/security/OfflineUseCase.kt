/*
 * Names four offline activities: local read, local edit, server mutation, bundle download.
 */
package com.velteren.field.security

enum class OfflineUseCase {
    LOCAL_READ,
    LOCAL_EDIT,
    SERVER_MUTATION,
    BUNDLE_DOWNLOAD
}

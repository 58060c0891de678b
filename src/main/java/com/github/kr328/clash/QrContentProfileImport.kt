/*
 * Hands scanned QR content to URL profile creation, which then opens the profile's properties.
 */
package com.github.kr328.clash

internal suspend fun MainActivity.importQrContent(content: String) {
    createUrlProfileAndOpenProperties(content)
}

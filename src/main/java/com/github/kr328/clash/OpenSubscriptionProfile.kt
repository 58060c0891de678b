package com.github.kr328.clash

/** Creates a URL profile with a blank URL and opens its properties. */
suspend fun MainActivity.openSubscriptionProfile() {
    // Suspending, so call only from a coroutine; the URL starts blank.
    createUrlProfileAndOpenProperties("")
}

package com.garmetia.app

/**
 * True only when idle, the host is ready, nothing is typed, and the selected method has a stored
 * credential.
 */
fun shouldAutoTestAuthMethod(
    useKey: Boolean,
    storedKey: Boolean,
    storedPassword: Boolean,
    hostReady: Boolean,
    busy: Boolean,
    hasInput: Boolean,
): Boolean = !busy && hostReady && !hasInput && if (useKey) storedKey else storedPassword

package com.garmetia.app.core

/**
 * Thrown when a task's source no longer has the size and hash recorded for it; the task becomes SOURCE_CHANGED.
 */
class SourceChangedException(message: String) : Exception(message)

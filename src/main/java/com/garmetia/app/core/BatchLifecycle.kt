/*
 * Marks a batch as still open (ACTIVE) or CLOSED.
 */
package com.garmetia.app.core

enum class BatchLifecycle { ACTIVE, CLOSED }

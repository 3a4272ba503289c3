/*
 * Exception signalling that a transfer stopped because it was paused.
 */
package com.garmetia.app.core

class TransferPausedException : Exception("Transfer paused")

/*
 * Phases of a connection check, including trust and credential prompts.
 */
package com.garmetia.app.core

/** 连接配置真实可用性。 */
enum class ConnectionPhase {
    UNTESTED,
    CHECKING,
    VERIFIED,
    FAILED,
    AWAITING_TRUST,
    NEEDS_CREDENTIALS,
}

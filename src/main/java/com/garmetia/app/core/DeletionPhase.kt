/*
 * Nine phase constants; declaration order fixes each constant's ordinal value.
 */
package com.garmetia.app.core

enum class DeletionPhase { NONE, DECISION_REQUIRED, CHECKING_BACKUP, AWAITING_SYSTEM_CONFIRMATION, RECONCILING, DEFERRED, COMPLETED, CANCELLED, BLOCKED }

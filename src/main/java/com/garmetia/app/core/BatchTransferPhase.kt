/*
 * Transfer phases that BatchStateMachine moves a batch through.
 */
package com.garmetia.app.core

/** 搬运阶段只表达队列执行事实，不承载删除授权。 */
enum class BatchTransferPhase {
    CREATED,
    RUNNING,
    PAUSED,
    SUCCEEDED,
    SUCCEEDED_WITH_FAILURES,
    FAILED,
}

/*
 * Holds the upload worker count, and construction throws IllegalArgumentException unless 2 ≤
 * workers ≤ maxWorkers ≤ 6.
 */
package com.garmetia.app.core

data class UploadPoolConfig(
    val workers: Int = 3,
    val maxWorkers: Int = 6
) {
    init {
        require(workers in 2..maxWorkers && maxWorkers <= 6) { "上传并发数必须在 2 到 6 之间" }
    }
}

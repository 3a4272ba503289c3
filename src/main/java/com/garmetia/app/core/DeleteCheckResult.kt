/*
 * Sums up a delete check, which passes only when at least one item was checked and none failed.
 */
package com.garmetia.app.core

data class DeleteCheckResult(val checked: Int, val errors: List<String>) {
    val passed: Boolean get() = checked > 0 && errors.isEmpty()
}

/*
 * Holds host, port, username and target directory. validate throws IllegalArgumentException on the
 * first rule that fails.
 */
package com.garmetia.app.core

data class ConnectionProfile(
    val host: String = "",
    val port: Int = 22,
    val username: String = "",
    val directory: String = "",
) {
    fun validate() {
        require(host.isNotBlank() && username.isNotBlank()) { "请填写主机和用户名" }
        require(port in 1..65535) { "端口必须在 1–65535 之间" }
        // The directory must be absolute or exactly the default home-relative path, and must not
        // contain a NUL character.
        require((directory.startsWith('/') || directory == "~/GarmeTia") && !directory.contains('\u0000')) {
            "目标目录须为绝对路径，或使用默认 ~/GarmeTia"
        }
    }
}

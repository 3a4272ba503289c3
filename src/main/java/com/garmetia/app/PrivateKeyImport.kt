/*
 * Reads a private key file from a content URI in 4 KiB chunks, failing if the stream cannot be
 * opened or the size cap is exceeded.
 */
package com.garmetia.app

import android.net.Uri

import java.io.ByteArrayOutputStream


internal fun OffloadModel.readKeyBytes(uri: Uri): ByteArray =
    application.contentResolver.openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // The check runs before each write, so a file of exactly 131072 bytes is accepted and
            // one more byte fails.
            if (output.size() + count > 128 * 1024) error("私钥文件过大")
            output.write(buffer, 0, count)
        }
        output.toByteArray()
    } ?: error("无法读取私钥")

/*
 * Wraps one SSH session and its SFTP channel so files can be uploaded to a remote computer,
 * checked with SHA-256 and given their final names. connect must run first: it pins the server
 * host key against SecretStore, finds a remote SHA-256 tool, resolves and write-tests the target
 * directory, and stores the state that upload, hash, publish and identity rely on. An unknown host
 * key ends connect with HostTrustRequired; the caller passes that request to trust and connects
 * again. installPublicKey and close release the session.
 */
package com.garmetia.app.core

import android.content.Context
import android.util.Base64

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpException
import com.jcraft.jsch.UserInfo

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID

class SshTarget(private val context: Context) : Closeable {
    private var session: Session? = null
    private var sftp: ChannelSftp? = null
    /**
     * Filled by connect from the detected tool; hash needs connect to have run.
     */
    private var hashCommand = ""
    /**
     * Set by the host key check during connect and read by identity.
     */
    private var fingerprint = ""
    var resolvedDirectory = ""; private set

    /**
     * Stores the key under the same "known-host.<host:port>" name that connect reads, and drops
     * that endpoint from the "known-hosts" shared preferences.
     */
    fun trust(request: HostTrustRequest) {
        SecretStore(context).write("known-host.${request.host}", request.key)
        context.getSharedPreferences("known-hosts", Context.MODE_PRIVATE).edit().remove(request.host).apply()
    }

    /**
     * Logs in with the password, adds the key to the account, and always closes the session, even
     * when a step fails.
     */
    fun installPublicKey(profile: ConnectionProfile, password: String, publicKey: String) {
        connect(profile, SshCredentials(password)); try {
            val key = publicKey.trim()
            // Only single-line rsa or ed25519 keys with a base64 body and a comment starting with
            // photo-offload- get past this check.
            require(key.matches(Regex("ssh-(?:rsa|ed25519) [A-Za-z0-9+/=]+ photo-offload-[A-Za-z0-9-]+\\s*"))) { "公钥格式无效" }
            val quoted = shellQuote(key)
            // Makes ~/.ssh with mode 700 and authorized_keys with mode 600. The key is appended
            // only if no identical whole line exists (grep -Fqx), so repeated installs add no
            // duplicates.
            exec("mkdir -p -m 700 \"\$HOME/.ssh\" && touch \"\$HOME/.ssh/authorized_keys\" && chmod 600 \"\$HOME/.ssh/authorized_keys\" && (grep -Fqx -- $quoted \"\$HOME/.ssh/authorized_keys\" || printf '%s\\n' $quoted >> \"\$HOME/.ssh/authorized_keys\") && chmod 600 \"\$HOME/.ssh/authorized_keys\"")
        } finally { close() }
    }

    fun connect(profile: ConnectionProfile, credentials: SshCredentials): String {
        profile.validate()
        val jsch = JSch()
        // An empty passphrase is passed as null.
        credentials.privateKey?.let { k -> jsch.addIdentity("photo-offload-session", k, null, credentials.passphrase.takeIf { it.isNotEmpty() }?.toByteArray()) }
        var pending: HostTrustRequest? = null
        // The host is lowercased for the stored-key name, so Example.COM on port 22 reads
        // "known-host.example.com:22".
        val host = profile.host.lowercase(); val endpoint = "$host:${profile.port}"
        val known = SecretStore(context).read("known-host.$endpoint")
        jsch.setHostKeyRepository(object : HostKeyRepository {
            override fun getKnownHostsRepositoryID() = "GarmeTia"
            override fun check(host: String, key: ByteArray): Int {
                val current = Base64.encodeToString(key, Base64.NO_WRAP)
                fingerprint = "SHA256:" + Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(key), Base64.NO_WRAP or Base64.NO_PADDING)
                // A matching stored key gives OK. With no stored key, a trust request is recorded
                // and NOT_INCLUDED returned, which fails the connect under strict checking. A
                // different stored key gives CHANGED and records no request.
                return when (known) { current -> HostKeyRepository.OK; null -> { pending = HostTrustRequest(endpoint, current, fingerprint); HostKeyRepository.NOT_INCLUDED } else -> HostKeyRepository.CHANGED }
            }
            override fun getHostKey() = emptyArray<HostKey>()
            override fun getHostKey(host: String?, type: String?) = emptyArray<HostKey>()
            override fun add(hostkey: HostKey, ui: UserInfo?) {}
            override fun remove(host: String, type: String) {}
            override fun remove(host: String, type: String, key: ByteArray) {}
        })
        val opened = jsch.getSession(profile.username, profile.host, profile.port); session = opened
        if (credentials.privateKey == null) opened.setPassword(credentials.password)
        opened.setConfig("StrictHostKeyChecking", "yes"); opened.setConfig("PreferredAuthentications", if (credentials.privateKey != null) "publickey" else "password"); opened.setTimeout(30000)
        // If the key was unknown, HostTrustRequired replaces the original error so the caller can
        // show the fingerprint.
        try { opened.connect(15000) } catch (error: Exception) { close(); pending?.let { throw HostTrustRequired(it) }; throw error }
        sftp = (opened.openChannel("sftp") as ChannelSftp).apply { connect(15000) }
        // An exit of 1 makes exec throw; any other output fails the check below.
        val hashTool = exec("if command -v sha256sum >/dev/null 2>&1; then printf sha256sum; elif command -v shasum >/dev/null 2>&1; then printf shasum; else exit 1; fi").trim()
        hashCommand = when (hashTool) { "sha256sum" -> "sha256sum"; "shasum" -> "shasum -a 256"; else -> error("目标电脑没有可用的 SHA-256 命令") }

        // The default "~/GarmeTia" is built from the SFTP start directory and created if missing.
        // Other paths only lose trailing slashes, and "/" is used when nothing else remains.
        val resolved = if (profile.directory == "~/GarmeTia") {
            val home = sftp!!.realpath(".").trimEnd('/')
            val target = "$home/GarmeTia"
            try {
                sftp!!.stat(target)
            } catch (error: SftpException) {
                if (error.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) throw error
                sftp!!.mkdir(target)
            }
            target
        } else profile.directory.trimEnd('/').ifEmpty { "/" }
        check(sftp!!.stat(resolved).isDir) { "目标路径不是目录" }
        resolvedDirectory = resolved

        // Writes and removes a one-byte file with a random name to prove the directory is
        // writable.
        val probe = "$resolved/.photo-offload-probe-${UUID.randomUUID()}"
        sftp!!.put(probe, ChannelSftp.OVERWRITE).use { it.write(byteArrayOf(1)) }
        sftp!!.rm(probe)
        return "连接成功，目录可写，支持 SHA-256 校验"
    }

    /**
     * Empty fingerprint and directory parts mean connect has not yet reached them.
     */
    fun identity(profile: ConnectionProfile) = "${profile.username}|$fingerprint|$resolvedDirectory"
    /**
     * A positive offset uses RESUME, so input must already start at that offset. Progress is
     * cumulative: an offset of 1000 plus one full buffer reports 263144.
     */
    fun upload(input: InputStream, path: String, offset: Long = 0, progress: (Long) -> Unit = {}) { sftp!!.put(path, null, if (offset > 0L) ChannelSftp.RESUME else ChannelSftp.OVERWRITE, 0L).use { out -> var total = offset; val buffer = ByteArray(256*1024); while (true) { val read = input.read(buffer); if (read < 0) break; out.write(buffer, 0, read); total += read; progress(total) } } }
    /**
     * Only a missing file yields null; other SFTP errors propagate.
     */
    fun sizeOrNull(path: String) = try { size(path) } catch (error: SftpException) { if (error.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) null else throw error }
    /**
     * Accepts an existing directory, fails if a file holds the path, otherwise creates the
     * directory and checks it again.
     */
    fun ensureDirectory(path: String) {
        try { check(sftp!!.stat(path).isDir) { "上传子目录路径已被文件占用" } }
        catch (error: SftpException) { if (error.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) throw error; sftp!!.mkdir(path); check(sftp!!.stat(path).isDir) { "无法创建上传子目录" } }
    }
    fun size(path: String): Long = sftp!!.stat(path).size
    /**
     * The file is fed on stdin, so the tool prints 64 hex digits followed by "-". The output must
     * match that shape, and the digest comes back lowercase.
     */
    fun hash(path: String, interrupted: () -> Boolean = { false }): String { val result = exec("$hashCommand < ${shellQuote(path)}", interrupted).trim(); val digest = result.take(64); check(result.matches(Regex("[0-9a-fA-F]{64}\\s+-"))) { "远程校验结果无效" }; return digest.lowercase() }
    /**
     * A hard link gives the final name the same content; ln fails if that name exists, and exec
     * then throws before the temporary is removed.
     */
    fun publish(temporary: String, final: String) { exec("ln ${shellQuote(temporary)} ${shellQuote(final)}"); sftp!!.rm(temporary) }
    private fun exec(command: String, interrupted: () -> Boolean = { false }): String {
        val channel = session!!.openChannel("exec") as ChannelExec
        try {
            channel.setCommand(command); channel.setInputStream(null)
            // stderr is collected with a hard size cap
            val errorOutput = object : ByteArrayOutputStream() {
                // Caps stderr at 16384 bytes.
                override fun write(b: ByteArray, off: Int, len: Int) { check(size() + len <= 16_384) { "远程错误响应过大" }; super.write(b, off, len) }
                override fun write(b: Int) { check(size() < 16_384) { "远程错误响应过大" }; super.write(b) }
            }
            channel.setErrStream(errorOutput)
            val input = channel.inputStream
            channel.connect(15_000)
            val output = ByteArrayOutputStream()
            val limit = 16_384
            val buffer = ByteArray(4096)
            // Remote commands get 120 seconds.
            val deadline = System.nanoTime() + 120_000_000_000L
            // Polls without blocking every 20 ms; a true interrupted() ends the loop with
            // TransferPausedException.
            while (!interrupted()) {
                while (input.available() > 0) { val read = input.read(buffer, 0, minOf(buffer.size, input.available())); if (read < 0) break; output.write(buffer, 0, read); check(output.size() <= limit && errorOutput.size() <= limit) { "远程响应过大" } }
                if (channel.isClosed && input.available() == 0) {
                    // The message is only the exit status; collected stderr is not included.
                    if (channel.exitStatus != 0) error("${channel.exitStatus}")
                    return String(output.toByteArray(), Charsets.UTF_8)
                }
                if (System.nanoTime() >= deadline) error("远程命令超时")
                Thread.sleep(20)
            }
            throw TransferPausedException()
        } finally { channel.disconnect() }
    }
    /**
     * Nulling both fields makes later calls do nothing until the next connect.
     */
    override fun close() { sftp?.disconnect(); session?.disconnect(); sftp = null; session = null }
}

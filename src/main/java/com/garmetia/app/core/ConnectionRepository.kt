/*
 * Keeps one SSH connection profile in SharedPreferences and publishes its status as a StateFlow of
 * ConnectionState. At construction the saved settings are read back, and a profile counts as
 * verified only if a verified flag, a matching base directory, a stored credential and a saved
 * target identity all line up. test() saves the profile synchronously and sets CHECKING. It then
 * runs the injected probe on the scope and records the resolved directory and the pinned host key
 * fingerprint. chooseAuthMethod and clearTrust drop the status back to UNTESTED, and
 * chooseAuthMethod and test both refuse to start while a check is running.
 */
package com.garmetia.app.core

import android.content.Context
import android.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The probe returns the resolved remote directory. The default opens an SshTarget, connects, reads
 * resolvedDirectory and closes the target through use.
 */
class ConnectionRepository(
    context: Context,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val probe: suspend (ConnectionProfile, SshCredentials) -> String = { profile, credentials ->
        SshTarget(context.applicationContext).use {
            it.connect(profile, credentials)
            it.resolvedDirectory
        }
    }
) {
    private val preferences = context.applicationContext
        .getSharedPreferences("connection", Context.MODE_PRIVATE)
    private val secrets = SecretStore(context.applicationContext)
    // Assigned in init because the initial value comes from restore(), which reads preferences and
    // secrets; those properties are declared above init so they are set before it runs.
    private val mutable: MutableStateFlow<ConnectionState>
    val state: StateFlow<ConnectionState>

    init {
        // Any exception from restore, such as the secret store failing, yields NEEDS_CREDENTIALS
        // instead of a failed construction.
        val initial = try {
            restore()
        } catch (_: Exception) {
            ConnectionState(
                phase = ConnectionPhase.NEEDS_CREDENTIALS,
                message = "安全存储不可用，请重新配置凭据和主机信任"
            )
        }
        mutable = MutableStateFlow(initial)
        state = mutable.asStateFlow()
    }

    /**
     * 切换密码/密钥认证方式，并清除当前档案的已验证标记，要求重新测试连接。
     * 验证进行中（CHECKING）拒绝切换。
     */
    @Synchronized
    fun chooseAuthMethod(useKey: Boolean) {
        check(state.value.phase != ConnectionPhase.CHECKING) { "正在验证连接" }
        // Builds the same key test() writes, from the stored settings rather than the state's
        // profile; for example "Example.org", "22", "ann" gives "example.org:22:ann".
        val host = preferences.getString("host", "").orEmpty().lowercase(Locale.ROOT)
        val id = "$host:${preferences.getString("port", "22")}:${preferences.getString("username", "")}"
        // commit() is synchronous; if it returns false, check throws and the published state stays
        // unchanged.
        check(
            preferences.edit()
                .putBoolean("auth.key", useKey)
                .remove("verified.$id")
                .commit()
        ) { "保存配置失败" }
        mutable.value = state.value.copy(
            phase = ConnectionPhase.UNTESTED,
            message = "配置已更改，请重新测试连接",
            trust = null,
            keyAuthentication = useKey
        )
    }

    private fun restore(): ConnectionState {
        val host = preferences.getString("host", "").orEmpty()
        val profile = ConnectionProfile(
            host = host,
            port = preferences.getString("port", "22")?.toIntOrNull() ?: 22,
            username = preferences.getString("username", "").orEmpty(),
            directory = preferences.getString("directory", "~/GarmeTia").orEmpty()
        )
        val id = "${host.lowercase(Locale.ROOT)}:${profile.port}:${profile.username}"
        // A verified restore needs the flag and also a base directory equal to the current
        // directory setting; if the directory setting changed after verification, this falls
        // through to the unverified branch.
        if (preferences.getBoolean("verified.$id", false) &&
            preferences.getString("verified.base.$id", null) == profile.directory
        ) {
            val verifiedDirectory = preferences.getString("verified.directory.$id", "").orEmpty()
            val savedKey = preferences.getBoolean("auth.key", false)
            // 密钥模式：优先读取本机密钥，否则读取档案密钥；读取后立即清零，只判断是否非空
            val hasCredential = if (savedKey) {
                val appKey = secrets.readBytes("ssh-key.private.app")
                    ?: secrets.readBytes("ssh-key.private.$id")
                // let on a missing key gives null, so the comparison with true treats null as no
                // credential.
                appKey?.let { val ok = it.isNotEmpty(); it.fill(0); ok } == true
            } else {
                secrets.read(id)?.isNotEmpty() == true
            }
            // 已验证态还需要已保存的目标身份，否则要求重新测试
            val target = preferences.getString("verified.target.$id", "").orEmpty()
            val phase = if (hasCredential && target.isNotEmpty()) {
                ConnectionPhase.VERIFIED
            } else {
                ConnectionPhase.NEEDS_CREDENTIALS
            }
            // For example, key mode with no stored key gives NEEDS_CREDENTIALS and the message
            // asking to generate a local key; a credential without a target gives the retest
            // message.
            val restoredMessage = when {
                phase == ConnectionPhase.VERIFIED ->
                    "配置已保存 · 上次验证成功（非实时连接）"
                hasCredential ->
                    "配置已保存 · 请重新测试连接以绑定目标身份"
                savedKey ->
                    "配置已保存 · 请在 App 中生成本机密钥后测试连接"
                else ->
                    "配置已保存 · 请重新输入密码后测试连接"
            }
            return ConnectionState(
                profile = profile,
                phase = phase,
                resolvedDirectory = verifiedDirectory,
                message = restoredMessage,
                keyAuthentication = savedKey,
                targetIdentity = target
            )
        }
        val restoredMessage = if (host.isEmpty()) "尚未配置连接" else "配置已保存 · 尚未验证，请测试连接"
        val savedKey = preferences.getBoolean("auth.key", false)
        return ConnectionState(profile = profile, message = restoredMessage, keyAuthentication = savedKey)
    }

    @Synchronized
    fun test(profile: ConnectionProfile, credentials: SshCredentials, savePassword: Boolean) {
        // 验证进行中拒绝再次测试
        check(state.value.phase != ConnectionPhase.CHECKING) { "正在验证连接" }
        // The private key array is copied so the coroutine can zero its own copy in finally
        // without clearing the caller's array.
        val secret = credentials.copy(
            privateKey = credentials.privateKey?.copyOf()
        )
        val usesKey = credentials.privateKey != null
        val id = "${profile.host.lowercase(Locale.ROOT)}:${profile.port}:${profile.username}"
        // The verified flag is removed before probing, so if the process dies mid-check, restore()
        // treats the profile as unverified.
        check(
            preferences.edit()
                .putString("host", profile.host)
                .putString("port", profile.port.toString())
                .putString("username", profile.username)
                .putString("directory", profile.directory)
                .putBoolean("auth.key", usesKey)
                .remove("verified.$id")
                .commit()
        ) { "保存配置失败" }
        // CHECKING is set inside the synchronized method, so a second call fails the check above
        // until the coroutine publishes a result.
        mutable.value = ConnectionState(
            profile = profile,
            phase = ConnectionPhase.CHECKING,
            message = "配置已保存 · 正在测试连接…",
            keyAuthentication = usesKey
        )
        // test() returns as soon as this is launched; the outcome arrives only through state.
        scope.launch {
            try {
                // A validation failure reaches the generic catch and becomes FAILED with the
                // exception's message.
                profile.validate()
                val directory = probe(profile, secret)
                // 目标身份：用户名、已固定主机公钥的 SHA-256 指纹与解析后的目录
                val pinnedHostKey = secrets.read(
                    "known-host.${profile.host.lowercase(Locale.ROOT)}:${profile.port}"
                )
                // For example, "ann|SHA256:<unpadded base64 digest>|/home/ann/GarmeTia". Without a
                // pinned host key the target is empty, and a later restore then gives
                // NEEDS_CREDENTIALS.
                val target = if (pinnedHostKey != null) {
                    val sha = java.security.MessageDigest.getInstance("SHA-256")
                        .digest(Base64.decode(pinnedHostKey, Base64.NO_WRAP))
                    "${profile.username}|SHA256:${Base64.encodeToString(sha, Base64.NO_WRAP or Base64.NO_PADDING)}|$directory"
                } else ""
                // The password is stored only when requested and non-empty; nothing is stored here
                // for key authentication.
                if (savePassword && secret.password.isNotEmpty()) {
                    secrets.write(id, secret.password)
                }
                // A failed commit throws IllegalStateException, which the Exception catch turns
                // into FAILED and a removed verified flag.
                check(
                    preferences.edit()
                    .putString("host", profile.host)
                    .putString("port", profile.port.toString())
                    .putString("username", profile.username)
                    .putString("directory", profile.directory)
                    .putBoolean("verified.$id", true)
                    .putString("verified.base.$id", profile.directory)
                    .putString("verified.directory.$id", directory)
                    .commit()
                ) { "保存连接状态失败" }
                // 目标身份单独写入，写入结果不检查
                preferences.edit().putString("verified.target.$id", target).commit()
                mutable.value = ConnectionState(
                    profile = profile,
                    phase = ConnectionPhase.VERIFIED,
                    resolvedDirectory = directory,
                    message = "配置已保存 · 上次验证成功（非实时连接）",
                    keyAuthentication = usesKey,
                    targetIdentity = target
                )
            } catch (error: CancellationException) {
                // The state is reset to the profile with only the interrupted message. The
                // exception is rethrown so cancellation keeps propagating.
                mutable.value = ConnectionState(profile, message = "连接验证已中断")
                throw error
            } catch (error: Exception) {
                // apply() writes in the background, so the removal may not be on disk yet when the
                // failure state is published.
                preferences.edit().remove("verified.$id").apply()
                // HostTrustRequired carries the request published as trust; it is the only error
                // that gives AWAITING_TRUST instead of FAILED.
                mutable.value = ConnectionState(
                    profile = profile,
                    phase = if (error is HostTrustRequired) ConnectionPhase.AWAITING_TRUST
                        else ConnectionPhase.FAILED,
                    message = if (error is HostTrustRequired) "等待确认 SSH 主机指纹，确认后请重新测试"
                        else "连接失败：${error.message}",
                    trust = (error as? HostTrustRequired)?.request,
                    keyAuthentication = usesKey
                )
            } finally {
                // 无论成功、失败还是取消，都擦除协程内的私钥副本
                secret.privateKey?.fill(0)
            }
        }
    }

    // Keeps the profile and other fields and drops the pending trust request, so the next step is
    // a new test.
    fun clearTrust() {
        mutable.value = state.value.copy(
            phase = ConnectionPhase.UNTESTED,
            message = "请重新测试连接",
            trust = null
        )
    }
}

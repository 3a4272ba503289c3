/*
 * Holds the Compose-observable state for SSH credential setup, target reachability, media scanning
 * and selection, batch transfer and the deletion flow. User actions become calls on the
 * application's connection checker, transfer runtime, transfer store and secret store. Blocking
 * work runs through runTask, which sets localBusy and refuses to start while busy, or on
 * viewModelScope with the IO or Default dispatcher, and results are written back on the main
 * thread. Collector objects keep these fields in step with the connection, runtime and repository
 * flows. Transfers and deletion checks are queued with runtime.submit before
 * TransferForegroundService is started to run them, and the busy property keeps scans, target
 * switches, transfers and deletions from overlapping.
 */
package com.garmetia.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garmetia.app.core.BackupTargetFactory
import com.garmetia.app.core.BackupTargetSpec
import com.garmetia.app.core.BackupTargetStore
import com.garmetia.app.core.BatchEvent
import com.garmetia.app.core.BatchProgress
import com.garmetia.app.core.BatchSummary
import com.garmetia.app.core.BatchTransferPhase
import com.garmetia.app.core.ConnectionPhase
import com.garmetia.app.core.ConnectionProfile
import com.garmetia.app.core.DefaultBackupTargetFactory
import com.garmetia.app.core.DeletionPhase
import com.garmetia.app.core.HostTrustRequest
import com.garmetia.app.core.LocalMedia
import com.garmetia.app.core.MediaKind
import com.garmetia.app.core.MediaLibrary
import com.garmetia.app.core.MediaSummary
import com.garmetia.app.core.PcReceiverStore
import com.garmetia.app.core.SecretStore
import com.garmetia.app.core.SshCredentials
import com.garmetia.app.core.SshTarget
import com.garmetia.app.core.StorageOverview
import com.garmetia.app.core.TransferBatch
import com.garmetia.app.core.TransferEndpointType
import com.garmetia.app.core.TransferRequest
import com.garmetia.app.core.TransferTask
import com.garmetia.app.core.VerifiedMedia
import com.garmetia.app.core.deviceStorageOverview
import com.garmetia.app.core.uploadDirectory
import com.garmetia.app.core.withHistoricalTransferTotals
import java.security.MessageDigest
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Decides whether switching the auth method should test the connection at once. That happens only
 * when nothing is busy, the profile validates, no password or passphrase has been typed, and a
 * stored secret exists for the chosen method: a stored key when useKey is set, otherwise a stored
 * password. For example, useKey=true with storedKey=false gives false even when a stored password
 * exists.
 */
fun shouldAutoTestAuthMethod(
    useKey: Boolean,
    storedKey: Boolean,
    storedPassword: Boolean,
    hostReady: Boolean,
    busy: Boolean,
    hasInput: Boolean,
): Boolean = !busy && hostReady && !hasInput && if (useKey) storedKey else storedPassword

class OffloadModel(internal val application: Application) : AndroidViewModel(application) {
    /**
     * The cast requires the process Application to be an OffloadApplication; otherwise
     * construction fails with ClassCastException.
     */
    private val app = application as OffloadApplication
    internal val repository = app.repository
    internal val runtime = app.runtime
    internal val transferStore = repository.store
    internal val library = MediaLibrary(application)
    internal val secrets = SecretStore(application)
    private val connections = app.connections
    /**
     * Holds the non-secret settings read below (host, port, username, directory, scan order,
     * worker count, batch size, endpoint); passwords and keys go through secrets instead.
     */
    private val preferences = application.getSharedPreferences("connection", Context.MODE_PRIVATE)
    private val pcReceiverStore = PcReceiverStore(application)
    private val backupTargets = BackupTargetStore(application)
    internal val targetFactory: BackupTargetFactory = DefaultBackupTargetFactory(application)
    var host by mutableStateOf(preferences.getString("host", "")!!)
    var port by mutableStateOf(preferences.getString("port", "22")!!)
    var username by mutableStateOf(preferences.getString("username", "")!!)
    /**
     * A blank stored directory also falls back to the default, so directory starts out non-empty.
     */
    var directory by mutableStateOf(preferences.getString("directory", "~/GarmeTia")!!.ifBlank { "~/GarmeTia" })
    /**
     * Only holds what was typed in this session; savedPassword is loaded from secrets for
     * credentialIdentity, and every credential builder prefers the typed value and falls back to
     * the saved one.
     */
    var password by mutableStateOf("")
    internal var savedPassword = ""
    var passwordRestored by mutableStateOf(false)
        internal set
    var passwordVisible by mutableStateOf(false)
        internal set
    /**
     * Revealing is allowed only while no stored password is restored; testConnection turns it off
     * and authenticationConfigurationChanged turns it back on.
     */
    var passwordRevealAllowed by mutableStateOf(true)
        internal set
    /**
     * Starts from the connection checker's current method, so the model and an in-flight check
     * agree after the model is recreated.
     */
    var usePrivateKey by mutableStateOf(connections.state.value.keyAuthentication)
        internal set
    var keyPassphrase by mutableStateOf("")
    var keyPassphraseVisible by mutableStateOf(false)
        internal set
    var keyName by mutableStateOf("")
        internal set
    var generatedKey by mutableStateOf(false)
        internal set
    var publicKey by mutableStateOf("")
        internal set
    /**
     * Starts true and blocks chooseAuthMethod and testConnection until the key-restore path clears
     * it.
     */
    var keyLoading by mutableStateOf(true)
        internal set
    var keyGenerating by mutableStateOf(false)
        internal set
    var keySource by mutableStateOf(KeySource.NONE)
        internal set
    var keyOperationMessage by mutableStateOf("")
        internal set

    /**
     * Raw private key bytes; a replaced key is zero-filled before the reference is dropped, and
     * requestCredentials hands out a copy for stored batches.
     */
    internal var privateKey: ByteArray? = null
    /**
     * This field and the next three mirror the connection state at construction, so a check that
     * is running or has failed still shows after the model is recreated.
     */
    var connectionStatus by mutableStateOf(connections.state.value.message)
        internal set
    var testingConnection by mutableStateOf(connections.state.value.phase == ConnectionPhase.CHECKING)
        internal set
    var connectionFailed by mutableStateOf(connections.state.value.phase == ConnectionPhase.FAILED)
        internal set
    /**
     * The profile the current connection result belongs to; setting it to null makes
     * connectionVerified false until a new test succeeds.
     */
    internal var testedProfile: ConnectionProfile? = connections.state.value.profile
    /**
     * available is the last scan result and selected is the subset that transfer submits; both are
     * cleared on a target change.
     */
    var selected by mutableStateOf<List<LocalMedia>>(emptyList())
        internal set
    var available by mutableStateOf<List<LocalMedia>>(emptyList())
        internal set
    var mediaFilter by mutableStateOf(MediaFilter.ALL)
        internal set
    var selectionFilter by mutableStateOf(MediaFilter.ALL)
        internal set
    var scanNewestFirst by mutableStateOf(
        preferences.getBoolean("scan.newest_first", false)
    )
        internal set
    /**
     * Set when the filter, order or batch size changed after a scan produced items, meaning the
     * list no longer matches the settings.
     */
    var scanStale by mutableStateOf(false)
        internal set
    var photoCount by mutableStateOf(0)
        internal set
    var videoCount by mutableStateOf(0)
        internal set
    var photoBytes by mutableStateOf(0L)
        internal set
    var videoBytes by mutableStateOf(0L)
        internal set
    var records by mutableStateOf<List<VerifiedMedia>>(emptyList())
        internal set
    var batchSummaries by mutableStateOf<List<BatchSummary>>(emptyList())
        internal set
    var unfinishedTaskCount by mutableStateOf(0)
        internal set
    var status by mutableStateOf("")
        internal set
    var uploadDirectoryLabel by mutableStateOf("")
        internal set
    var awaitingDeletion by mutableStateOf(false)
        internal set
    var trustRequest by mutableStateOf<HostTrustRequest?>(null)
        internal set
    var failures by mutableStateOf<List<String>>(emptyList())
        internal set
    var progress by mutableStateOf(0f)
        internal set
    var transferredBytes by mutableStateOf(0L)
        internal set
    var totalBytes by mutableStateOf(0L)
        internal set
    var transferSpeed by mutableStateOf(0L)
        internal set
    var remainingSeconds by mutableStateOf<Long?>(null)
        internal set
    /**
     * Stored values are clamped, so a stored 10 becomes 6 and a stored 1 becomes 2.
     */
    var uploadWorkers by mutableStateOf(
        preferences.getInt("upload.workers", 3).coerceIn(2, 6)
    )
        internal set
    /**
     * Only multiples of 100 from 100 to 500 are kept; a stored 250 becomes 500.
     */
    var batchSize by mutableStateOf(
        preferences.getInt("batch.size", 500).takeIf { it in listOf(100, 200, 300, 400, 500) } ?: 500
    )
        internal set
    var totalItems by mutableStateOf(0)
        internal set
    var completedItems by mutableStateOf(0)
        internal set
    var failedItems by mutableStateOf(0)
        internal set
    var hasCurrentResult by mutableStateOf(false)
        internal set
    var deleteCheckProgress by mutableStateOf(0f)
        internal set
    var deletionReadyId by mutableStateOf<String?>(null)
        internal set
    var deletionUris by mutableStateOf<List<Uri>>(emptyList())
        internal set
    var deletionRequestPending by mutableStateOf(false)
        internal set
    var pauseRequested by mutableStateOf(false)
        internal set
    /**
     * An unknown stored name makes valueOf throw, and runCatching falls back to SSH.
     */
    var transferEndpoint by mutableStateOf(
        runCatching {
            TransferEndpointType.valueOf(
                preferences.getString("transfer.endpoint", TransferEndpointType.SSH.name)!!
            )
        }.getOrDefault(TransferEndpointType.SSH)
    )
        internal set
    var pcReceiverProfile by mutableStateOf(pcReceiverStore.read())
        internal set
    /**
     * localBusy covers runTask work and runtimeBusy covers work handed to the runtime; the two
     * deletion-checking flags are split the same way and combined by deletionChecking.
     */
    internal var localBusy by mutableStateOf(false)
    internal var runtimeBusy by mutableStateOf(false)
    internal var runtimeDeletionChecking by mutableStateOf(false)
    internal var localDeletionChecking by mutableStateOf(false)
    var currentBatchId by mutableStateOf<String?>(null)
        internal set
    /**
     * The target identity the batch view was last loaded for; when it differs, refreshBatchState
     * clears the batch and scan results.
     */
    private var observedTargetIdentity = ""
    internal var readingNextBatch = false
    /**
     * The repository revision last reconciled; -1 means none yet, so the first idle refresh asks
     * for reconciliation.
     */
    internal var reconciledRevision = -1L
    /**
     * The batch whose system delete prompt was opened by consumeDeletionReady; deletionFinished
     * and deletionLaunchFailed use it before currentBatchId.
     */
    private var confirmingDeletionBatchId: String? = null
    /**
     * Result of the last reachability check; it is reported only while the selected target equals
     * checkedTarget.
     */
    internal var checkedTarget by mutableStateOf<BackupTargetSpec?>(null)
    internal var reachabilityState by mutableStateOf(Reachability.UNCHECKED)
    internal var checkedAt by mutableLongStateOf(0L)
    private var reachabilityJob: Job? = null
    private var batchRefreshJob: Job? = null
    /**
     * Bumped on every refreshBatchState call and passed to the launched refresh, whose previous
     * job is cancelled first.
     */
    internal var batchRefreshVersion = 0L
    /**
     * Starts true, so busy stays true until the first batch refresh clears it.
     */
    internal var batchStateLoading by mutableStateOf(true)
    var switchingTarget by mutableStateOf(false)
        internal set
    var targetSwitchError by mutableStateOf("")
        internal set
    /**
     * Backing values for currentBatchProgress and currentRecords.
     */
    internal var batchProgressSnapshot by mutableStateOf<BatchProgress?>(null)
    internal var batchRecordSnapshot by mutableStateOf<List<VerifiedMedia>>(emptyList())
    var storageOverview by mutableStateOf(StorageOverview())
        internal set
    /**
     * Cleared when loading records or the saved password in init throws; scan, transfer and
     * prepareDeletion then refuse to run.
     */
    private var storageHealthy = true

    init {
        // Reads the key pair on IO, preferring the app-wide secret names and falling back to the
        // per-host names derived from the profile at construction.
        viewModelScope.launch(Dispatchers.IO) {
            refreshStorageOverview()
            try {
                // Keys saved under the older per-host names are copied to the app-wide names.
                val privateData = secrets.readBytes(keySecret("private"))
                    ?: secrets.readBytes("ssh-key.private.${credentialIdentity()}")
                val publicData = secrets.read(keySecret("public"))
                    ?: secrets.read("ssh-key.public.${credentialIdentity()}")
                // Copies only when both halves were found; otherwise nothing is written and
                // RestoreKeyTask gets whatever was read, possibly one null half.
                if (privateData != null && publicData != null) {
                    secrets.writeBytes(keySecret("private"), privateData)
                    secrets.write(keySecret("public"), publicData)
                }
                // The restore task writes Compose state, so it is switched to Main.
                withContext(Dispatchers.Main) {
                    RestoreKeyTask(privateData, publicData, this@OffloadModel).run()
                }
            } catch (error: Exception) {
                withContext(Dispatchers.Main) { KeyStorageUnavailableTask(this@OffloadModel).run() }
            }
        }
        // These three collectors keep connection fields, runtime progress and records in sync for
        // the model's lifetime.
        viewModelScope.launch { connections.state.collect(ConnectionStateCollector(this@OffloadModel)) }
        viewModelScope.launch { runtime.state.collect(TransferRunStateCollector(this@OffloadModel)) }
        viewModelScope.launch { repository.changes.collect(RecordsCollector(this@OffloadModel)) }
        // Runs synchronously during construction; a failure in any of these steps, including
        // reading the saved password, marks storage unhealthy.
        try {
            records = repository.records.value
            refreshBatchState()
            // A record still in the deleting phase means an earlier deletion was not reconciled;
            // transfer and prepareDeletion refuse while this is set.
            awaitingDeletion = records.any { it.phase == "deleting" }
            savedPassword = secrets.read(credentialIdentity()).orEmpty()
            passwordRestored = savedPassword.isNotEmpty()
            passwordRevealAllowed = savedPassword.isEmpty()
        } catch (error: Exception) {
            storageHealthy = false
            status = "任务记录损坏，请保留应用数据；搬运和删除已停用"
        }
    }

    /**
     * One value carrying the batch summaries, current id, progress, errors and records of a batch
     * refresh.
     */
    internal data class BatchViewSnapshot(
        val summaries: List<BatchSummary>,
        val id: String?,
        val progress: BatchProgress?,
        val errors: List<String>,
        val records: List<VerifiedMedia>
    )

    /**
     * Used both for scanning (mediaFilter maps to a MediaKind, ALL to null) and for filtering the
     * shown list (selectionFilter).
     */
    enum class MediaFilter { ALL, PHOTOS, VIDEOS }
    enum class KeySource { NONE, GENERATED, IMPORTED }
    enum class Reachability {
        UNCHECKED, CHECKING, AVAILABLE, UNAVAILABLE, AUTH_FAILED, IDENTITY_FAILED
    }

    /**
     * Fields are trimmed, and a port that does not parse as an Int becomes 0, for example "22a"
     * gives port 0.
     */
    internal fun profile() = ConnectionProfile(host.trim(), port.toIntOrNull() ?: 0, username.trim(), directory.trim())

    /**
     * If building the selected target throws, null is compared with checkedTarget instead.
     */
    val targetReachability: Reachability
        get() = if (runCatching { selectedBackupTarget() }.getOrNull() == checkedTarget) {
            reachabilityState
        } else {
            Reachability.UNCHECKED
        }

    val targetCheckedAt: Long get() = if (targetReachability == Reachability.UNCHECKED) 0L else checkedAt

    /**
     * Skips when busy or switching, when the target cannot be built, or when the same target is
     * being checked or was checked under 30 seconds ago without force. Example: checked at t, a
     * call at t+10s returns early and one at t+31s checks again. Otherwise the old job is
     * cancelled and the state is reset to CHECKING before the suspend overload runs.
     */
    fun checkTargetConnection(force: Boolean = false) {
        if (busy || switchingTarget) return
        val target = runCatching { selectedBackupTarget() }.getOrNull() ?: return
        if (checkedTarget == target &&
            (reachabilityJob?.isActive == true ||
                (!force && System.currentTimeMillis() - checkedAt < 30_000))
        ) return
        reachabilityJob?.cancel()
        checkedTarget = target
        checkedAt = 0L
        reachabilityState = Reachability.CHECKING
        reachabilityJob = viewModelScope.launch { checkTargetConnection(target) }
    }

    /**
     * All three must hold: the checker reports VERIFIED, the tested profile equals the current
     * fields, and the checker's method matches the one selected now.
     */
    val connectionVerified: Boolean
        get() = connections.state.value.phase == ConnectionPhase.VERIFIED &&
            testedProfile == profile() &&
            connections.state.value.keyAuthentication == usePrivateKey

    /**
     * Empty unless the connection state belongs to the current profile.
     */
    private val targetIdentity: String
        get() = connections.state.value.takeIf { it.profile == profile() }
            ?.targetIdentity.orEmpty()
    /**
     * The PC receiver uses its paired device id and SSH uses the verified server identity; either
     * can be empty.
     */
    internal val selectedTargetIdentity: String
        get() = if (transferEndpoint == TransferEndpointType.PC_RECEIVER) {
            pcReceiverProfile?.deviceId.orEmpty()
        } else {
            targetIdentity
        }
    val currentRecords: List<VerifiedMedia>
        get() = batchRecordSnapshot
    /**
     * Null until the summaries containing the current id have loaded.
     */
    val currentBatch: TransferBatch?
        get() = currentBatchId?.let { id ->
            batchSummaries.firstOrNull { it.batch.id == id }?.batch
        }

    val currentBatchSize: Int
        get() = currentBatch?.batchSize ?: batchSize

    val currentBatchProgress: BatchProgress?
        get() = batchProgressSnapshot

    /**
     * Unverified items, clamped at zero: total 500 with 480 verified gives 20, and no progress
     * gives 0.
     */
    val currentBatchRemaining: Int
        get() = currentBatchProgress?.let { (it.total - it.verified).coerceAtLeast(0) } ?: 0
    val currentBatchPaused: Boolean
        get() = currentBatch?.transferPhase == BatchTransferPhase.PAUSED
    val currentBatchNeedsDeletionDecision: Boolean
        get() = currentBatch?.deletionPhase == DeletionPhase.DECISION_REQUIRED
    /**
     * Hashes the base64 blob, the second space-separated field of the OpenSSH public key line,
     * with SHA-256 and prints it as unpadded base64 after "SHA256:", the same form OpenSSH prints.
     */
    val keyFingerprint: String
        get() = if (publicKey.isBlank()) "" else "SHA256:" + Base64.encodeToString(
            MessageDigest.getInstance("SHA-256")
                .digest(Base64.decode(publicKey.split(' ')[1], Base64.DEFAULT)),
            Base64.NO_WRAP or Base64.NO_PADDING
        )
    /**
     * Hides a status that belongs to a test of a different profile.
     */
    val connectionSummary: String get() =
        if (testedProfile == null || testedProfile == profile()) connectionStatus else ""
    val connectionActionLabel: String get() = when {
        testingConnection -> "正在测试连接…"
        connections.state.value.profile == profile() &&
            connections.state.value.phase == ConnectionPhase.FAILED -> ""
        connections.state.value.profile == profile() &&
            connections.state.value.phase == ConnectionPhase.AWAITING_TRUST ->
            "确认主机指纹后重试"
        testedProfile == profile() -> ""
        else -> ""
    }
    /**
     * Throws IllegalStateException when key auth is chosen but no key is loaded. The typed
     * password wins over the saved one, the key is passed only for key auth, and the passphrase is
     * always passed.
     */
    internal fun credentials(): SshCredentials {
        check(!usePrivateKey || privateKey != null) { "还没有本机密钥，请先点击“生成本机 SSH 密钥”" }
        return SshCredentials(
            password.ifEmpty { savedPassword },
            if (usePrivateKey) privateKey else null,
            keyPassphrase
        )
    }

    /**
     * These names do not depend on host or user, so one key pair serves every profile; init copies
     * keys found under the older per-host names here.
     */
    internal fun keySecret(kind: String) = "ssh-key.$kind.app"
    /**
     * Generates on Default and stores on IO before touching state, so a failure in either leaves
     * the previous key in place; the old bytes are zeroed only after both succeed.
     */
    fun generateKey() = runTask {
        keyGenerating = true
        keyOperationMessage = "正在生成本机 RSA 3072 密钥…"
        try {
            val generated = withContext(Dispatchers.Default) { generateSshKey() }
            withContext(Dispatchers.IO) { storeGeneratedKey(generated) }
            privateKey?.fill(0)
            privateKey = generated.privateKey
            publicKey = generated.publicKey
            generatedKey = true
            usePrivateKey = true
            keySource = KeySource.GENERATED
            keyName = ""
            connectionStatus = "密钥已生成，请使用一次密码配置服务器"
            keyOperationMessage = "密钥已生成并已自动选用"
            testedProfile = null
        } catch (error: Exception) {
            // Joins the distinct non-blank messages of the error and its causes with no separator,
            // falling back to the class name. Example: a wrapper "A" caused by "B" yields "AB".
            val cause = generateSequence<Throwable>(error) { it.cause }
                .mapNotNull { it.message?.takeIf(String::isNotBlank) }
                .distinct()
                .joinToString("")
                .ifBlank { error.javaClass.simpleName }
            keyOperationMessage = "密钥生成失败：$cause"
            connectionStatus = keyOperationMessage
        } finally {
            keyGenerating = false
        }
    }

    /**
     * Needs a generated key and a typed or saved password, which installGeneratedKey receives on
     * IO; afterwards the profile must be tested again with the key.
     */
    fun configureGeneratedKey() {
        runTask {
            check(generatedKey && privateKey != null && publicKey.isNotEmpty()) { "请先生成本机密钥" }
            check(password.isNotEmpty() || savedPassword.isNotEmpty()) { "" }
            connectionStatus = "正在使用密码配置服务器公钥…"
            val activePassword = password.ifEmpty { savedPassword }
            withContext(Dispatchers.IO) { installGeneratedKey(activePassword) }
            connectionStatus = "公钥已配置，请测试密钥登录"
            usePrivateKey = true
            testedProfile = null
        }
    }

    /**
     * Reads on IO, then rejects files over 128 KiB or without the PEM "PRIVATE KEY-----" marker.
     * The public key is cleared, so keyFingerprint is empty, and nothing here writes the key to
     * secrets. Errors set the failed status and are rethrown into runTask's handling.
     */
    fun importKey(uri: Uri) {
        runTask {
            try {
                val value = withContext(Dispatchers.IO) { readKeyBytes(uri) }
                check(value.size <= 128 * 1024) { "私钥文件过大" }
                check(String(value, Charsets.UTF_8).contains("PRIVATE KEY-----")) { "" }
                privateKey?.fill(0)
                privateKey = value
                generatedKey = false
                publicKey = ""
                keySource = KeySource.IMPORTED
                keyName = "已导入 SSH 私钥（仅本次会话）"
                keyOperationMessage = "已选用导入的私钥"
                connectionStatus = ""
                testedProfile = null
            } catch (error: Exception) {
                connectionFailed = true
                connectionStatus = "" + error.message
                throw error
            }
        }
    }
    val visibleMedia: List<LocalMedia>
        get() = filtered(available, selectionFilter)

    /**
     * A non-empty targetSwitchError also counts as busy, so a failed switch blocks actions until
     * retryTargetRefresh or selectTransferEndpoint succeeds.
     */
    val busy: Boolean get() =
        localBusy || runtimeBusy || switchingTarget || batchStateLoading || targetSwitchError.isNotEmpty()
    val serverConfigurationLocked: Boolean get() =
        serverConfigLocked(ServerConfigLockSnapshot(testingConnection))
    val deletionChecking: Boolean get() = localDeletionChecking || runtimeDeletionChecking

    /**
     * On a target identity change, the previous target's batch and scan results are cleared first.
     * Reconciliation is requested only while the runtime is idle and the revision is new.
     * Identity, batch id, flags and records are captured at call time, so later field changes do
     * not affect the launched refresh.
     */
    internal fun refreshBatchState() {
        if (observedTargetIdentity != selectedTargetIdentity) {
            observedTargetIdentity = selectedTargetIdentity
            currentBatchId = null
            readingNextBatch = false
            selected = emptyList()
            available = emptyList()
            hasCurrentResult = false
            batchProgressSnapshot = null
        }
        val revision = repository.changes.value
        val reconcile = !runtime.state.value.running && reconciledRevision != revision
        val version = ++batchRefreshVersion
        batchRefreshJob?.cancel()
        batchStateLoading = true
        batchRefreshJob = viewModelScope.launch {
            refreshBatchState(
                version,
                selectedTargetIdentity,
                currentBatchId,
                readingNextBatch,
                reconcile,
                revision,
                repository.records.value
            )
        }
    }

    /**
     * A failing library summary becomes an empty summary. The result is merged with historical
     * totals from records and assigned on Main, so callers may run on IO.
     */
    internal suspend fun refreshStorageOverview() {
        val mediaSummary = runCatching { library.summary() }.getOrElse { MediaSummary() }
        val overview = deviceStorageOverview()
        withContext(Dispatchers.Main) {
            storageOverview = overview
                .copy(mediaSummary.count, mediaSummary.bytes)
                .let { withHistoricalTransferTotals(it, records) }
        }
    }

    /**
     * Clears the finished batch and scans for the next one; scan resets the same fields again
     * inside runTask.
     */
    fun nextBatch() {
        if (busy) return
        currentBatchId = null
        hasCurrentResult = false
        readingNextBatch = true
        batchRecordSnapshot = emptyList()
        scan()
    }
    fun batchTasks(id: String): List<TransferTask> =
        transferStore.tasks(id)
    /**
     * Key under which the saved password is stored. Host is trimmed and lowercased, and port and
     * username are trimmed, so host "NAS ", port "22", user "pi" gives "nas:22:pi", while port
     * "022" gives a different key.
     */
    internal fun credentialIdentity() = "${host.trim().lowercase()}:${port.trim()}:${username.trim()}"

    /**
     * Throws when the PC receiver is chosen without a pairing; callers wrap it in runCatching or
     * try.
     */
    private fun selectedBackupTarget(): BackupTargetSpec = when (transferEndpoint) {
        TransferEndpointType.SSH -> BackupTargetSpec.Ssh(profile())
        TransferEndpointType.PC_RECEIVER -> BackupTargetSpec.Pc(
            pcReceiverProfile
                ?: error(getApplication<Application>().getString(R.string.backup_pair_required))
        )
    }

    /**
     * The PC receiver gets an empty credential. A batch with a stored connection host gets the
     * current secrets without credentials()'s key check, plus a copy of the key. Anything else
     * goes through credentials().
     */
    private fun requestCredentials(
        target: BackupTargetSpec,
        batch: TransferBatch?
    ): SshCredentials = when {
        target is BackupTargetSpec.Pc -> SshCredentials("")
        batch?.connectionHost != null -> SshCredentials(
            password.ifEmpty { savedPassword },
            privateKey?.copyOf(),
            keyPassphrase
        )
        else -> credentials()
    }
    /**
     * Each connection field edit resets authentication state and refreshes the batch view through
     * authenticationConfigurationChanged.
     */
    fun updateHost(value: String) {
        host = value
        authenticationConfigurationChanged()
    }

    fun updatePort(value: String) {
        port = value
        authenticationConfigurationChanged()
    }

    fun updateUsername(value: String) {
        username = value
        authenticationConfigurationChanged()
    }

    /**
     * Typing clears the restored flag; clearing the field does not set it back.
     */
    fun updatePassword(value: String) {
        password = value
        if (value.isNotEmpty()) {
            passwordRestored = false
        }
    }

    internal fun dateDirectory(base: String): String =
        uploadDirectory(base, Build.MODEL, LocalDate.now().toString())

    /**
     * Only marks the list stale; no rescan happens until scan is called.
     */
    fun chooseMediaFilter(filter: MediaFilter) {
        if (mediaFilter == filter) return
        mediaFilter = filter
        scanStale = available.isNotEmpty()
    }

    /**
     * Persists the order at once but, like the filter, only marks the list stale.
     */
    fun configureScanOrder(newestFirst: Boolean) {
        if (scanNewestFirst == newestFirst) return
        scanNewestFirst = newestFirst
        preferences.edit().putBoolean("scan.newest_first", newestFirst).apply()
        scanStale = available.isNotEmpty()
    }

    /**
     * Ignored when the method is unchanged, a test is running or keys are still loading. The
     * checker is switched first, so if it throws, the model fields stay unchanged. The saved
     * password is then reloaded and, if shouldAutoTestAuthMethod agrees, a test starts.
     */
    fun chooseAuthMethod(useKey: Boolean) {
        if (usePrivateKey == useKey || testingConnection || keyLoading) return
        try {
            connections.chooseAuthMethod(useKey)
            usePrivateKey = useKey
            testedProfile = null
            connectionStatus = ""
            connectionFailed = false
            trustRequest = null
            savedPassword = secrets.read(credentialIdentity()).orEmpty()
            passwordRestored = savedPassword.isNotEmpty()
            if (shouldAutoTestAuthMethod(
                    useKey,
                    generatedKey && privateKey != null,
                    savedPassword.isNotEmpty(),
                    runCatching { profile().validate() }.isSuccess,
                    busy,
                    password.isNotEmpty() || keyPassphrase.isNotEmpty()
                )
            ) {
                testConnection()
            }
        } catch (error: Exception) {
            connectionFailed = true
            connectionStatus = error.message ?: "安全存储不可用，请重新配置凭据"
        }
    }
    fun chooseSelectionFilter(filter: MediaFilter) {
        selectionFilter = filter
    }
    fun openMediaSelection() {
        selectionFilter = MediaFilter.ALL
    }
    /**
     * ALL returns the same list; the other filters build a new one.
     */
    private fun filtered(items: List<LocalMedia>, filter: MediaFilter): List<LocalMedia> = when (filter) {
        MediaFilter.ALL -> items
        MediaFilter.PHOTOS -> items.filter { it.kind == MediaKind.PHOTO }
        MediaFilter.VIDEOS -> items.filter { it.kind == MediaKind.VIDEO }
    }
    internal fun updateMediaStats(items: List<LocalMedia>) {
        photoCount = items.count { it.kind == MediaKind.PHOTO }
        videoCount = items.count { it.kind == MediaKind.VIDEO }
        photoBytes = items.filter { it.kind == MediaKind.PHOTO }.sumOf { it.size }
        videoBytes = items.filter { it.kind == MediaKind.VIDEO }.sumOf { it.size }
    }


    /**
     * Persists trust for the pending host through SshTarget, then clears the request and both
     * status lines.
     */
    fun acceptHost() {
        trustRequest?.let { SshTarget(getApplication()).trust(it) }
        trustRequest = null
        status = ""
        connectionStatus = status
    }

    fun togglePasswordVisibility() {
        if (passwordRevealAllowed) passwordVisible = !passwordVisible
    }

    /**
     * Clears the typed password, reveal state and test result, then reloads the saved password for
     * the new identity. A secrets failure leaves savedPassword empty with a message. The batch
     * view is refreshed because the SSH target identity depends on the profile.
     */
    fun authenticationConfigurationChanged() {
        passwordRevealAllowed = true
        passwordVisible = false
        testedProfile = null
        connectionStatus = ""
        savedPassword = try {
            secrets.read(credentialIdentity()).orEmpty()
        } catch (error: Exception) {
            connectionStatus = "安全存储不可用，请重新配置凭据"
            ""
        }
        password = ""
        passwordRestored = savedPassword.isNotEmpty()
        refreshBatchState()
    }

    fun toggleKeyPassphraseVisibility() {
        keyPassphraseVisible = !keyPassphraseVisible
    }

    fun hideSecrets() {
        passwordVisible = false
        keyPassphraseVisible = false
    }

    /**
     * Drops the pending host and clears the checker's trust state.
     */
    fun dismissTrust() {
        trustRequest = null
        connections.clearTrust()
        connectionStatus = ""
    }

    /**
     * A missing key is reported without setting connectionFailed. The third argument to test is
     * true only for password auth. Once the test is started, secrets are hidden and revealing
     * stays disabled until the configuration changes.
     */
    fun testConnection() {
        if (busy || testingConnection || keyLoading) return
        if (usePrivateKey && privateKey == null) {
            connectionFailed = false
            connectionStatus = "还没有本机密钥，请先点击“生成本机 SSH 密钥”"
            return
        }
        try {
            connections.test(profile(), credentials(), !usePrivateKey)
            passwordRestored = !usePrivateKey && savedPassword.isNotEmpty()
            hideSecrets()
            passwordRevealAllowed = false
        } catch (error: Exception) {
            connectionFailed = true
            connectionStatus = error.message ?: "请先完成密钥配置"
        }
    }

    /**
     * Refused while work, a switch, a batch load or a deletion is pending. Choosing the current
     * endpoint is a no-op unless the last switch failed, so it can retry. The PC receiver needs a
     * pairing. observedTargetIdentity is updated before refreshBatchState, so the refresh does not
     * repeat the reset done here.
     */
    fun selectTransferEndpoint(endpoint: TransferEndpointType) {
        if (localBusy || runtimeBusy || switchingTarget || batchStateLoading ||
            awaitingDeletion || deletionRequestPending) return
        if (endpoint == transferEndpoint && targetSwitchError.isEmpty()) return
        if (endpoint == TransferEndpointType.PC_RECEIVER && pcReceiverProfile == null) return
        switchingTarget = true
        targetSwitchError = ""
        transferEndpoint = endpoint
        preferences.edit().putString("transfer.endpoint", endpoint.name).apply()
        observedTargetIdentity = selectedTargetIdentity
        available = emptyList()
        selected = emptyList()
        updateMediaStats(emptyList())
        totalItems = 0
        completedItems = 0
        failedItems = 0
        currentBatchId = null
        batchRecordSnapshot = emptyList()
        batchProgressSnapshot = null
        unfinishedTaskCount = 0
        failures = emptyList()
        status = ""
        progress = 0f
        hasCurrentResult = false
        readingNextBatch = false
        refreshBatchState()
    }

    /**
     * Sets switchingTarget and reloads the batch view for the current endpoint.
     */
    fun retryTargetRefresh() {
        if (localBusy || runtimeBusy || switchingTarget || batchStateLoading) return
        switchingTarget = true
        refreshBatchState()
    }

    fun refreshPcReceiver() {
        pcReceiverProfile = pcReceiverStore.read()
    }

    /**
     * Settings are captured before the IO scan; afterwards scanStale is true if the order, filter
     * or batch size changed meanwhile. Every scanned item starts selected. The default directory
     * is labelled as is, while others lose trailing slashes, so "/data/" becomes "/data".
     */
    fun scan() = runTask {
        check(storageHealthy) { getApplication<Application>().getString(R.string.backup_store_unavailable) }
        readingNextBatch = true
        hasCurrentResult = false
        currentBatchId = null
        batchRecordSnapshot = emptyList()
        val kind = when (mediaFilter) {
            MediaFilter.ALL -> null
            MediaFilter.PHOTOS -> MediaKind.PHOTO
            MediaFilter.VIDEOS -> MediaKind.VIDEO
        }
        val backupTarget = selectedBackupTarget()
        val batchCredentials = requestCredentials(backupTarget, null)
        val count = batchSize
        val newestFirst = scanNewestFirst
        val selectedMediaFilter = mediaFilter
        available = withContext(Dispatchers.IO) {
            OffloadModelScan(
                this@OffloadModel,
                backupTarget,
                batchCredentials,
                count,
                kind,
                newestFirst
            ).scan()
        }
        updateMediaStats(available)
        refreshStorageOverview()
        selectionFilter = MediaFilter.ALL
        selected = available
        scanStale = newestFirst != scanNewestFirst ||
            selectedMediaFilter != mediaFilter ||
            count != batchSize
        uploadDirectoryLabel = dateDirectory(
            if (directory == "~/GarmeTia") directory else directory.trimEnd('/')
        )
        status = ""
    }

    /**
     * Removes the item if selected; otherwise adds it only if visible under the current filter, so
     * an item hidden by the filter cannot be added.
     */
    fun toggle(uri: Uri) {
        selected = selected.firstOrNull { it.uri == uri }
            ?.let { current -> selected.filterNot { it.uri == current.uri } }
            ?: (selected + visibleMedia.filter { it.uri == uri })
    }
    fun clearSelection() {
        selected = emptyList()
    }

    /**
     * Refused while a batch, a result or a deletion is shown, so only an unstarted selection is
     * discarded.
     */
    fun cancelMediaSelection() {
        if (busy || currentBatchId != null || hasCurrentResult || awaitingDeletion) return
        selected = emptyList()
        available = emptyList()
        selectionFilter = MediaFilter.ALL
        scanStale = false
        updateMediaStats(emptyList())
        uploadDirectoryLabel = ""
        status = ""
    }

    /**
     * Existing selections come first, and distinctBy keeps the first entry for each uri.
     */
    fun selectAllVisible() {
        selected = (selected + visibleMedia).distinctBy { it.uri }
    }

    /**
     * Deselects only what the current filter shows; hidden selections stay selected.
     */
    fun clearVisibleSelection() {
        val visibleUris = visibleMedia.mapTo(hashSetOf(), LocalMedia::uri)
        selected = selected.filterNot { it.uri in visibleUris }
    }
    fun pause() {
        runtime.pause()
    }

    /**
     * Values outside 2 to 6 are ignored.
     */
    fun configureUploadWorkers(value: Int) {
        if (value in 2..6) {
            uploadWorkers = value
            preferences.edit().putInt("upload.workers", value).apply()
        }
    }

    /**
     * Shrinks available to its first value items and drops selections outside it; a larger size
     * does not grow the list until the next scan, and scanStale is not changed.
     */
    fun configureBatchSize(value: Int) {
        if (value !in listOf(100, 200, 300, 400, 500)) return
        batchSize = value
        preferences.edit().putInt("batch.size", value).apply()
        available = available.take(value)
        selected = selected.filter { item -> available.any { it.uri == item.uri } }
        updateMediaStats(available)
    }
    /**
     * hasCurrentResult is set before the attempt, so a start failure is shown as the current
     * result. A resume with an id loads the stored batch, and backupTargets.resolve chooses
     * between its target and the selected one. selectedBackupTarget is evaluated even for a
     * resume, so its failure also aborts the start. The request is submitted before the service
     * starts, and any failure is reported to the runtime and to status.
     */
    fun transfer(resume: Boolean = false, batchId: String? = currentBatchId) {
        if (busy) return
        hasCurrentResult = true
        status = getApplication<Application>().getString(R.string.backup_starting)
        try {
            val storedBatch = if (resume && batchId != null) transferStore.batch(batchId) else null
            val backupTarget = backupTargets.resolve(
                storedBatch,
                selectedBackupTarget()
            )
            // The batch counts as having a target of its own when it stored a connection host or
            // backupTargets holds an entry for its id; such batches may proceed without a verified
            // connection.
            val storedTarget = storedBatch?.connectionHost != null ||
                storedBatch?.let { backupTargets.read(it.id) } != null
            check(
                storageHealthy && !awaitingDeletion &&
                    (connectionVerified || storedTarget || backupTarget is BackupTargetSpec.Pc)
            ) {
                getApplication<Application>().getString(R.string.backup_connection_required)
            }
            val batchCredentials = requestCredentials(backupTarget, storedBatch)
            runtime.submit(
                TransferRequest(
                    profile(),
                    batchCredentials,
                    selected,
                    resume,
                    uploadWorkers,
                    storedBatch?.batchSize ?: batchSize,
                    false,
                    if (resume) batchId else null,
                    backupTarget
                )
            )
            runtimeBusy = true
            readingNextBatch = false
            val intent = Intent(getApplication(), TransferForegroundService::class.java)
                .putExtra(TransferForegroundService.EXTRA_RESUME, resume)
            getApplication<Application>().startForegroundService(intent)
        } catch (error: Exception) {
            runtime.startFailed(
                getApplication<Application>().getString(
                    R.string.backup_start_failed,
                    error.message.orEmpty()
                )
            )
            runtimeBusy = false
            status = getApplication<Application>().getString(
                R.string.backup_start_failed,
                error.message.orEmpty()
            )
        }
    }
    /**
     * Uses the same rule as transfer; any exception, such as a missing pairing, gives false.
     */
    fun canResumeBatch(summary: BatchSummary): Boolean =
        !busy && !awaitingDeletion && runCatching {
            backupTargets.resolve(summary.batch, selectedBackupTarget())
                .let { it is BackupTargetSpec.Pc || connectionVerified || summary.batch.connectionHost != null }
        }.getOrDefault(false)
    /**
     * Applies transfer's checks, moves the current batch to DeletionNowSelected, then submits a
     * deletion-mode request with no media, two workers and the current batch id. The service is
     * started without EXTRA_RESUME.
     */
    fun prepareDeletion() {
        if (busy) return
        try {
            val storedBatch = currentBatchId?.let(transferStore::batch)
            val backupTarget = backupTargets.resolve(
                storedBatch,
                selectedBackupTarget()
            )
            val storedTarget = storedBatch?.connectionHost != null ||
                storedBatch?.let { backupTargets.read(it.id) } != null
            check(
                storageHealthy && !awaitingDeletion &&
                    (connectionVerified || storedTarget || backupTarget is BackupTargetSpec.Pc)
            ) {
                getApplication<Application>().getString(R.string.backup_connection_required)
            }
            currentBatchId?.let {
                transferStore.transitionBatch(it, BatchEvent.DeletionNowSelected)
            }
            val batchCredentials = requestCredentials(backupTarget, storedBatch)
            runtime.submit(
                TransferRequest(
                    profile(),
                    batchCredentials,
                    emptyList(),
                    false,
                    2,
                    currentBatchSize,
                    true,
                    currentBatchId,
                    backupTarget
                )
            )
            runtimeBusy = true
            runtimeDeletionChecking = true
            getApplication<Application>().startForegroundService(
                Intent(getApplication(), TransferForegroundService::class.java)
            )
        } catch (error: Exception) {
            val message = getApplication<Application>().getString(
                R.string.backup_delete_start_failed,
                error.message.orEmpty()
            )
            runtime.startFailed(message)
            runtimeBusy = false
            runtimeDeletionChecking = false
            status = message
        }
    }

    /**
     * Moves the batch to DeletionDeferred and reloads the batch view.
     */
    fun deferDeletion() {
        if (busy) return
        val batchId = currentBatchId ?: return
        transferStore.transitionBatch(batchId, BatchEvent.DeletionDeferred)
        status = getApplication<Application>().getString(R.string.backup_delete_deferred)
        refreshBatchState()
    }

    /**
     * Claims the system delete confirmation once. If the runtime returns no URIs, nothing changes
     * and an empty list is returned. Otherwise the batch is remembered for deletionFinished and
     * the pending request is cleared.
     */
    fun consumeDeletionReady(): List<Uri> {
        val readyId = deletionReadyId ?: return emptyList()
        val batchId = runtime.state.value.deletionBatchId
        val uris = runtime.claimDeletionConfirmation(readyId)
        if (uris.isEmpty()) return emptyList()
        confirmingDeletionBatchId = batchId ?: currentBatchId
        batchId?.let { currentBatchId = it }
        deletionReadyId = null
        deletionUris = emptyList()
        deletionRequestPending = false
        return uris
    }

    /**
     * Fails the batch's recorded deletion request, then reconciles records still marked deleting.
     */
    fun deletionLaunchFailed() {
        val batchId = confirmingDeletionBatchId ?: currentBatchId
        if (batchId != null) {
            transferStore.batchState(batchId)?.deletionRequestId?.let {
                transferStore.failDeletionLaunch(it)
            }
        }
        deletionRequestPending = false
        status = getApplication<Application>().getString(R.string.backup_delete_launch_failed)
        reconcilePendingDeletion()
    }

    /**
     * Batch transitions happen only while the batch awaits system confirmation; acceptance also
     * starts reconciliation. Each record still in deleting is checked on IO and becomes deleted if
     * its media no longer exists. Results are persisted, merged by uri and target identity, and
     * counted over all records. The batch itself is closed with counts from its own records only
     * if it is reconciling.
     */
    fun deletionFinished(accepted: Boolean) {
        if (busy) return
        val batchId = confirmingDeletionBatchId ?: currentBatchId
        val requestId = batchId?.let { transferStore.batchState(it)?.deletionRequestId }
        if (batchId != null &&
            transferStore.batchState(batchId)?.deletion ==
            DeletionPhase.AWAITING_SYSTEM_CONFIRMATION
        ) {
            transferStore.transitionBatch(
                batchId,
                if (accepted) BatchEvent.SystemDeletionAccepted
                else BatchEvent.SystemDeletionCancelled
            )
            if (accepted) {
                transferStore.transitionBatch(batchId, BatchEvent.ReconciliationStarted)
            }
        }
        localDeletionChecking = true
        runTask {
            status = getApplication<Application>().getString(R.string.backup_delete_reconciling, 0, 0)
            // Example: three pending items of which two no longer exist end as two deleted and one
            // retained, all back in the verified phase.
            val pending = records.filter { !it.deleted && it.phase == "deleting" }
            val updated = pending.mapIndexed { index, item ->
                status = getApplication<Application>()
                    .getString(R.string.backup_delete_reconciling, index + 1, pending.size)
                val exists = withContext(Dispatchers.IO) { mediaExists(item) }
                item.copy(deleted = !exists, phase = "verified")
            }
            withContext(Dispatchers.IO) { persistDeletionResults(updated, requestId, accepted) }
            confirmingDeletionBatchId = null
            refreshStorageOverview()
            records = records.map { item ->
                updated.firstOrNull { it.uri == item.uri && it.targetIdentity == item.targetIdentity }
                    ?: item
            }
            awaitingDeletion = false
            val deleted = records.count { it.deleted }
            val retained = records.count { !it.deleted && it.phase == "verified" }
            if (batchId != null &&
                transferStore.batchState(batchId)?.deletion == DeletionPhase.RECONCILING
            ) {
                val batchRecords = transferStore.batchRecords(batchId)
                transferStore.transitionBatch(
                    batchId,
                    BatchEvent.DeletionReconciled(
                        batchRecords.count { it.deleted },
                        batchRecords.count { !it.deleted }
                    )
                )
            }
            status = if (accepted) {
                getApplication<Application>().getString(R.string.backup_delete_completed, deleted, retained)
            } else {
                getApplication<Application>().getString(R.string.backup_delete_cancelled, deleted, retained)
            }
        }
    }

    /**
     * Handles records left in deleting: moves the current batch into RECONCILING, ignoring a
     * failed transition, then reconciles as if the prompt was cancelled.
     */
    fun reconcilePendingDeletion() {
        if (busy || records.none { it.phase == "deleting" }) return
        val batchId = currentBatchId
        if (batchId != null &&
            transferStore.batchState(batchId)?.deletion != DeletionPhase.RECONCILING
        ) {
            runCatching { transferStore.transitionBatch(batchId, BatchEvent.ReconciliationStarted) }
        }
        deletionFinished(accepted = false)
    }

    /**
     * Dropped silently while busy; localBusy is set before launching, so a second call in the same
     * frame is refused too.
     */
    private fun runTask(action: suspend () -> Unit) {
        if (busy) return
        localBusy = true
        viewModelScope.launch { runTaskSuspending(action) }
    }
}

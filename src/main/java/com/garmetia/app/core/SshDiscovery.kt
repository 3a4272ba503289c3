/*
 * Finds computers advertising SSH on the local network by browsing DNS-SD for the "_ssh._tcp."
 * type, resolving each found service to an address and port, and publishing the results as Compose
 * state. start resets and begins a run, and close ends it, whether called directly, after a
 * failure or after the 15-second timeout. Every callback is posted to the main looper and checked
 * against the generation captured at start, so late callbacks from an ended run do nothing.
 * Resolution is serialized through a queue and the resolving flag.
 */
package com.garmetia.app.core

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.Closeable
import java.util.ArrayDeque

class SshDiscovery(
    context: Context,
) : Closeable {
    private val manager = context.getSystemService(NsdManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<NsdServiceInfo>()
    private var listener: NsdManager.DiscoveryListener? = null
    // Bumped on every close so callbacks from an earlier run are ignored.
    private var generation = 0
    /**
     * True while one resolveService call is outstanding; resolveNext starts no other until that
     * call's callback clears it.
     */
    private var resolving = false
    /**
     * Keyed by service name, so a service found again replaces its entry and onServiceLost removes
     * it; hosts is rebuilt from it, sorted by name.
     */
    private val found = linkedMapOf<String, DiscoveredHost>()
    /**
     * One shared instance, so that close can cancel it with removeCallbacks.
     */
    private val timeout = Runnable { close() }
    var hosts by mutableStateOf<List<DiscoveredHost>>(emptyList())
        private set
    var searching by mutableStateOf(false)
        private set
    var status by mutableStateOf("")
        private set

    fun start() {
        // Ends any earlier run and bumps generation, so the runId captured next differs from that
        // of every earlier run.
        close()
        val runId = generation
        found.clear()
        hosts = emptyList()
        searching = true
        status = "正在查找广播 SSH 服务的电脑…"
        val callback = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(type: String) = Unit
            override fun onDiscoveryStopped(type: String) = Unit
            override fun onStartDiscoveryFailed(type: String, code: Int) {
                main.post {
                    if (runId != generation) return@post
                    close()
                    status = "发现服务失败（$code），可手动输入地址"
                }
            }
            override fun onStopDiscoveryFailed(type: String, code: Int) = Unit
            override fun onServiceFound(service: NsdServiceInfo) {
                main.post {
                    if (runId != generation) return@post
                    queue.add(service)
                    resolveNext(runId)
                }
            }
            override fun onServiceLost(service: NsdServiceInfo) {
                main.post {
                    if (runId != generation) return@post
                    found.remove(service.serviceName)
                    hosts = found.values.sortedBy { it.name }
                }
            }
        }
        listener = callback
        try {
            manager.discoverServices("_ssh._tcp.", NsdManager.PROTOCOL_DNS_SD, callback)
            // Scheduled only after discoverServices returns without throwing.
            main.postDelayed(timeout, 15000)
        } catch (_: Exception) {
            close()
            status = "无法启动发现，请检查网络或手动输入地址"
        }
    }

    // Resolves queued services one at a time.
    private fun resolveNext(runId: Int) {
        // A second service found while one is being resolved just waits in the queue, and the
        // callback that clears resolving starts it.
        if (resolving || queue.isEmpty() || runId != generation) return
        resolving = true
        val service = queue.removeFirst()
        val resolver = object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, code: Int) {
                main.post {
                    if (runId != generation) return@post
                    resolving = false
                    resolveNext(runId)
                }
            }
            override fun onServiceResolved(info: NsdServiceInfo) {
                main.post {
                    if (runId != generation) return@post
                    // A resolved service with no host address is skipped, but resolving is still
                    // cleared below so the queue keeps moving.
                    info.host?.hostAddress?.let { host ->
                        found[info.serviceName] = DiscoveredHost(
                            info.serviceName, host, info.port,
                        )
                        hosts = found.values.sortedBy { it.name }
                    }
                    resolving = false
                    resolveNext(runId)
                }
            }
        }
        manager.resolveService(service, resolver)
    }

    override fun close() {
        main.removeCallbacks(timeout)
        generation++
        listener?.let {
            try {
                manager.stopServiceDiscovery(it)
            } catch (_: Exception) {
            }
        }
        listener = null
        queue.clear()
        resolving = false
        searching = false
        // hosts is not cleared here, so after a run that found two hosts the status reports 2;
        // start overwrites this status right after its own call.
        status = if (hosts.isEmpty()) "未发现电脑？可手动输入主机名或 IP。"
            else "发现 ${hosts.size} 台电脑，请选择并验证连接。"
    }
}

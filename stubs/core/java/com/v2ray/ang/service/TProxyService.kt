// Stand-in for the JNI tun2socks (hev-socks5-tunnel) that no registry serves. It checks the YAML
// it is given and drains the tun descriptor on a thread until stopped; packets are not forwarded.
package com.v2ray.ang.service

import java.io.File
import java.io.FileInputStream

/** Читатель туннеля: запуск по YAML и номеру дескриптора, проверка, остановка. */
object TProxyService {
    @Volatile private var reader: Thread? = null
    @Volatile private var input: FileInputStream? = null

    /** false — в YAML нет частей `tunnel:` и `socks5:` или дескриптор не открыть. */
    fun TProxyStartService(configPath: String, fd: Int): Boolean {
        val yaml = runCatching { File(configPath).readText() }.getOrDefault("")
        if (listOf("tunnel:", "socks5:").any { part -> yaml.lines().none { it.startsWith(part) } }) return false
        TProxyStopService()
        // The JVM cannot wrap a bare fd number, so the descriptor is opened again through /proc:
        // this stream is the stand-in's own, and closing it leaves the caller's descriptor open.
        val stream = runCatching { FileInputStream("/proc/self/fd/$fd") }.getOrNull() ?: return false
        val thread = Thread({
            val buf = ByteArray(65536)
            try {
                while (!Thread.currentThread().isInterrupted) {
                    // A descriptor at its end is polled again, as a quiet tun would be.
                    if (stream.read(buf) < 0) Thread.sleep(100)
                }
            } catch (_: Exception) {
            }
        }, "tun2socks")
        thread.isDaemon = true
        input = stream
        reader = thread
        thread.start()
        return true
    }

    fun TProxyIsRunning(): Boolean = reader?.isAlive == true

    fun TProxyStopService() {
        reader?.interrupt()
        runCatching { input?.close() }
        reader = null
        input = null
    }
}

// Stand-in for the callback interface of the Xray core's gomobile library (libv2ray), which no
// registry serves; it has only the members XrayEngine implements.
package libv2ray

/** Обратные вызовы ядра: запуск, остановка, статус. */
interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(code: Long, msg: String?): Long
}

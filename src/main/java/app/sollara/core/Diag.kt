package app.sollara.core

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Кольцевой диагностический журнал: последние строки в памяти и в файле,
 * с паспортом запуска в заголовке отчёта.
 *
 * Best-effort: ошибку записи на экспорт не «роняем».
 */
class Diag {
    companion object {
        /** Общий журнал. */
        val shared = Diag()
        const val MAX_LINES = 500
        const val MAX_FILE_BYTES = 256 * 1024
    }

    @Volatile
    var sink: ((String) -> Unit)? = null

    private val lock = Any()
    private val lines = ArrayList<String>()
    private var file: File? = null
    private var header: String = ""
    private val stamp = SimpleDateFormat("HH:mm:ss", Locale.US)

    // Запись файла — в отдельном потоке; очередь FIFO сохраняет порядок строк.
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "vega-diag").apply { isDaemon = true }
    }

    /** Один раз при старте: подгружает хвост с диска + паспорт запуска. */
    fun setup(file: File, header: String) {
        synchronized(lock) {
            // A second setup call is ignored, so file and header are set once.
            if (this.file != null) return
            this.file = file
            this.header = header
        }
        // Подгрузка хвоста с диска — не в вызывающем потоке; старые строки встают перед новыми.
        io.execute {
            try {
                file.parentFile?.mkdirs()
                // An oversized file is deleted instead of read; the next write then rewrites it
                // from memory.
                if (file.exists() && file.length() > MAX_FILE_BYTES) file.delete()
                if (file.exists()) {
                    val old = file.readText().split("\n").filter { it.isNotEmpty() }
                    synchronized(lock) {
                        val merged = old + lines
                        lines.clear()
                        lines.addAll(merged.takeLast(MAX_LINES))
                    }
                    // This leaves only the load task; the start line below is still written.
                    return@execute
                }
            } catch (_: Exception) {
            }
        }
        // Queued after the load task, so this line's append lands after the tail is read and is
        // not loaded back twice.
        write("=== запуск · $header")
    }

    fun i(msg: String) = write(msg)
    fun w(msg: String) = write("! $msg")
    fun e(msg: String, error: Throwable? = null) =
        write(if (error != null) "!! $msg — ${error.message ?: error.javaClass.simpleName}" else "!! $msg")

    private fun write(msg: String) {
        val line: String
        // The shared formatter is not thread-safe, so the stamp is made under the lock.
        synchronized(lock) {
            line = "${stamp.format(Date())}  $msg"
            lines.add(line)
            // Oldest lines go first, so memory never holds more than MAX_LINES.
            while (lines.size > MAX_LINES) lines.removeAt(0)
        }
        Log.i("Vega", msg)
        sink?.invoke(msg)
        // Before setup, lines stay in memory only.
        val f = file ?: return
        io.execute {
            try {
                // Обычно дописываем одну строку в конец; файл целиком переписываем
                // только если его нет или он разросся.
                if (!f.exists() || f.length() > MAX_FILE_BYTES) {
                    // The rewrite holds only the in-memory ring, at most MAX_LINES lines.
                    val snapshot = synchronized(lock) { lines.toList() }
                    f.writeText(snapshot.joinToString("\n") + "\n")
                } else {
                    f.appendText(line + "\n")
                }
            } catch (_: Exception) {
            }
        }
    }

    fun text(): String = synchronized(lock) { lines.joinToString("\n") }

    fun report(): String = synchronized(lock) {
        "$header\n${"—".repeat(20)}\n${lines.joinToString("\n")}"
    }

    fun tail(n: Int): List<String> = synchronized(lock) { lines.takeLast(n) }

    fun clear() {
        synchronized(lock) { lines.clear() }
        // Emptying the file is queued before the marker line's append, so that line is written
        // after the truncation.
        file?.let { f -> io.execute { try { f.writeText("") } catch (_: Exception) {} } }
        write("=== журнал очищен · $header")
    }
}

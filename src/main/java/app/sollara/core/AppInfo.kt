package app.sollara.core

import android.content.Context
import android.os.Build
import app.sollara.BuildConfig
import java.io.File

/** Версия сборки и путь к файлу лога диагностики. */
object AppInfo {
    val version: String get() = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

    val deviceInfo: String
        get() = "Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL}"

    fun logFile(context: Context): File = File(context.filesDir, "diag.log")

    /** Инициализировать диагностику для данного процесса и записать шапку. */
    fun setupDiag(context: Context, process: String) {
        // Each process holds its own copy of Http, so every process must run this to get the agent
        // string. filesDir is shared, so all processes append to the same log.
        Http.userAgent = "SollaRa/${BuildConfig.VERSION_NAME}"
        Diag.shared.setup(
            logFile(context),
            "Vega $version · $process · $deviceInfo"
        )
    }
}

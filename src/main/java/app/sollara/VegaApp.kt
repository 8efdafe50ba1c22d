package app.sollara

import android.app.Application
import app.sollara.core.AppInfo

class VegaApp : Application() {
    /**
     * Runs once per process, before any activity or service is created.
     */
    override fun onCreate() {
        super.onCreate()
        // точка входа процесса: включаем диагностику
        AppInfo.setupDiag(this, "процесс")
    }
}

package app.sollara.core

/**
 * Решает, уходить ли с медленного активного сервера.
 *
 * Чистая функция: ни Android, ни JSON.
 */
object SlowSwitch {

    /**
     * Уходить ли с текущего активного сервера.
     *
     * @param enabled          переключение включено пользователем
     * @param peakBytesPerSec  пиковая скорость активного, байт/с
     * @param ceilingKBs       порог скорости, КБ/с: при пике не ниже него не уходим
     * @param waitedMs         сколько мс прошло; уходим, только если это от 0 до waitSec секунд
     * @param waitSec          окно ожидания, секунд
     */
    fun shouldLeave(
        enabled: Boolean,
        peakBytesPerSec: Long,
        ceilingKBs: Int,
        waitedMs: Long,
        waitSec: Int,
    ): Boolean {
        if (!enabled) return false
        // пик уже догнал потолок, активный хорош — никуда не уходим
        if (peakBytesPerSec >= ceilingKBs * 1024L) return false
        return waitedMs >= 0L && waitedMs <= waitSec * 1000L
    }
}

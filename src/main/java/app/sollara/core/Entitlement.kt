package app.sollara.core

import java.util.Date

/**
 * Единое ядро «есть ли доступ»: чистая функция от [Snapshot], без Android-импортов.
 */
object Entitlement {

    /** Откуда взялся доступ (для решения, что показывать). */
    enum class Source { NONE, KEY }

    /** Куда роутить. */
    enum class Screen { KEY_ENTRY, MAIN }

    /** Проекция хранилища на момент проверки. */
    data class Snapshot(
        val key: String = "",
        val keyRejected: Boolean = false,
        val keyExpireUnix: Long = 0,
    )

    /** Работает ли ключ: есть, не помечен отказным и не протух. */
    fun keyWorks(s: Snapshot, now: Date = Date()): Boolean =
        s.key.isNotEmpty() && !s.keyRejected && !Expiry.isExpired(s.keyExpireUnix, now)

    /**
     * A non-empty key that is rejected or expired still gives NONE. screen() then routes to MAIN,
     * not KEY_ENTRY, because it also requires an empty key.
     */
    fun source(s: Snapshot, now: Date = Date()): Source =
        if (keyWorks(s, now)) Source.KEY else Source.NONE

    /**
     * NONE is the only non-access source, so this equals keyWorks().
     */
    fun hasAccess(s: Snapshot, now: Date = Date()): Boolean =
        source(s, now) != Source.NONE

    /** Куда роутить главную. askedForKeyEntry — запрошен экран ввода ключа. */
    fun screen(
        s: Snapshot,
        askedForKeyEntry: Boolean,
        now: Date = Date(),
    ): Screen =
        when {
            // Явный запрос экрана ключа побеждает.
            askedForKeyEntry -> Screen.KEY_ENTRY
            // Без ключа и без доступа — на экран ввода ключа.
            s.key.isEmpty() && source(s, now) == Source.NONE -> Screen.KEY_ENTRY
            else -> Screen.MAIN
        }

    /** Снимок из живого хранилища. */
    fun snapshot(store: Store): Snapshot =
        Snapshot(
            key = store.accessKey().orEmpty(),
            keyRejected = store.keyRejected(),
            keyExpireUnix = store.expireUnix(),
        )
}

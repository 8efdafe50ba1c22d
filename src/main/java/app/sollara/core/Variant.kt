package app.sollara.core

/**
 * Один вариант параметров, которые мы можем подставить в ссылку.
 * Поля null = «оставить, как в ссылке». Каждый вариант — отдельная попытка
 * подключения, и порядок вариантов задаёт порядок попыток.
 */
data class Variant(
    val key: String,
    val label: String,
    val network: String? = null,
    val flow: String? = null,
    val fingerprint: String? = null,
    val spiderX: String? = null,
    val port: Int? = null,
) {
    companion object {
        /**
         * All fields are null, so apply keeps every server value; "as-is" is the key that
         * remembered lookups match.
         */
        val asIs = Variant("as-is", "как в ссылке")
    }
}

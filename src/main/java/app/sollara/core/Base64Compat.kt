package app.sollara.core

import android.util.Base64

/**
 * Нестрогий декодер base64: принимает пробелы, URL-safe алфавит и отсутствующий
 * паддинг; на некорректный вход возвращает null.
 */
object Base64Compat {

    fun decodeToString(input: String): String? {
        val bytes = decode(input) ?: return null
        return String(bytes, Charsets.UTF_8)
    }

    fun decode(input: String): ByteArray? {
        var s = input.filterNot { it.isWhitespace() }
        if (s.isEmpty()) return null
        // URL-safe characters are mapped to the standard alphabet and edge padding is dropped, so
        // both forms decode alike with or without "=".
        s = s.replace('-', '+').replace('_', '/').trim('=')

        // Остаток 1 по модулю 4 у корректного base64 не бывает —
        // такая строка не декодится никаким числом «=».
        if (s.length % 4 == 1) return null

        // An "=" left in the middle fails this check, like any other character outside the
        // alphabet.
        for (ch in s) {
            if (ch !in ALPHABET) return null
        }

        // Example: a length of 6 gets "==", 7 gets "=", and 8 gets nothing.
        val pad = (4 - s.length % 4) % 4
        s += "=".repeat(pad)

        return try {
            Base64.decode(s, Base64.DEFAULT)
        } catch (_: Exception) {
            null
        }
    }

    private const val ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
}

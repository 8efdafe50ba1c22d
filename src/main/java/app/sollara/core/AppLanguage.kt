package app.sollara.core

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Выбор языка интерфейса изнутри приложения: список языков и перезапуск экрана.
 *
 * Как это работает: сохраняем выбранный код языка и подменяем локаль через
 * attachBaseContext, так что ресурсы показываются на выбранном языке.
 * Пусто = как в телефоне.
 */
object AppLanguage {

    private const val PREFS = "vega_lang"
    private const val KEY = "tag"

    /** Выбранный код языка ("en", "ru", "pt-BR", …) или пусто, если как в телефоне. */
    fun saved(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "") ?: ""

    /**
     * Обернуть контекст под выбранный язык (вызывать в attachBaseContext).
     * Меняем и дефолтную локаль JVM, чтобы строки, собираемые в коде
     * (String.format и т.п.), следовали за выбором.
     */
    fun wrap(base: Context): Context {
        val tag = saved(base)
        // An empty tag means "as on the phone": the base context is returned unchanged and the
        // default locale is left as is, since set() has already restored the system one.
        if (tag.isEmpty()) return base
        val locale = Locale.forLanguageTag(tag)
        // This changes the locale for the whole process, so all later Locale-dependent formatting
        // follows the chosen language, not just this context.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        // The layout direction follows the locale, so "ar", "fa" and "ur" switch the screen to
        // right-to-left.
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }

    /** Сохранить язык и перезапустить текущий экран (recreate подхватит wrap()). */
    fun set(activity: Activity, tag: String) {
        // apply() writes to disk later, but the in-memory value changes at once, so the wrap()
        // that recreate() triggers already sees the new tag.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, tag).apply()
        if (tag.isEmpty()) {
            // "Как в телефоне": вернуть системную локаль устройства вместо нашей,
            // иначе дефолтная JVM-локаль останется прошлой
            val system = activity.applicationContext.resources.configuration.locales.get(0)
            Locale.setDefault(system)
        }
        Diag.shared.i("язык приложения: ${tag.ifEmpty { "как в телефоне" }}")
        activity.recreate()
    }

    /**
     * Codes are passed to Locale.forLanguageTag, so they must be hyphenated tags like "pt-BR", not
     * "pt_BR". Each second value is the language's own name for itself.
     */
    val all: List<Pair<String, String>> = listOf(
        "en" to "English",
        "ru" to "Русский",
        "uk" to "Українська",
        "kk" to "Қазақ тілі",
        "uz" to "Oʻzbekcha",
        "az" to "Azərbaycanca",
        "tr" to "Türkçe",
        "de" to "Deutsch",
        "fr" to "Français",
        "es" to "Español",
        "it" to "Italiano",
        "pt-BR" to "Português (Brasil)",
        "ar" to "العربية",
        "fa" to "فارسی",
        "ur" to "اردو",
        "hi" to "हिन्दी",
        "bn" to "বাংলা",
        "id" to "Bahasa Indonesia",
        "fil" to "Filipino",
        "vi" to "Tiếng Việt",
        "th" to "ไทย",
        "zh-CN" to "简体中文",
        "zh-TW" to "繁體中文",
        "ja" to "日本語",
        "ko" to "한국어",
    )
}

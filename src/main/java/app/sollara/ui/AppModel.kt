package app.sollara.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.sollara.R
import app.sollara.core.Account
import app.sollara.core.Diag
import app.sollara.core.DiagReport
import app.sollara.core.Entitlement
import app.sollara.core.Expiry
import app.sollara.core.RemoteChannels
import app.sollara.core.Store
import app.sollara.core.Subscription
import app.sollara.core.VegaAPI
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * AppModel — мозг приложения: хранит состояние экрана, решает, какой показывать экран
 * (ввод ключа / экран доступа), принимает ключ и подтягивает активный набор каналов, обновляет
 * серверы, открывает поддержку/покупку/приглашение/бота.
 */
class AppModel(private val app: Application) : AndroidViewModel(app) {

    val store = Store.of(app)

    enum class Phase { NEEDS_KEY, ACTIVATED }

    val phase = MutableStateFlow(Phase.NEEDS_KEY)
    /** Вставленный/сохранённый ключ доступа. */
    val key = MutableStateFlow("")
    /** Срок доступа (unix), 0 — ещё неизвестен. */
    val expireUnix = MutableStateFlow(0L)
    val channelCount = MutableStateFlow(0)
    /** Источник доступа — см. Entitlement.Source. */
    val accessSource = MutableStateFlow(Entitlement.Source.NONE)
    /** Логин вошедшего пользователя. */
    val accountLogin = MutableStateFlow("")
    /** Экран ввода ключа открыт поверх экрана доступа. */
    val wantsKeyEntry = MutableStateFlow(false)
    val busy = MutableStateFlow(false)
    val keyError = MutableStateFlow<String?>(null)
    val toast = MutableStateFlow<String?>(null)

    init {
        // Stored state is loaded synchronously, so the first screen is correct before any network
        // call.
        reload()
        // Подтягиваем статус сессии и свежий список каналов сразу при запуске.
        viewModelScope.launch { checkSession() }
        viewModelScope.launch { refreshChannelList() }
    }

    /** Перечитать всё состояние из сейфа и решить, какой экран показывать. */
    fun reload() {
        key.value = store.accessKey().orEmpty()
        accountLogin.value = store.accountLogin()
        expireUnix.value = store.expireUnix()
        channelCount.value = store.servers().size
        val state = Entitlement.snapshot(store)
        accessSource.value = Entitlement.source(state)
        phase.value = if (Entitlement.screen(state, wantsKeyEntry.value) ==
            Entitlement.Screen.KEY_ENTRY) Phase.NEEDS_KEY else Phase.ACTIVATED
    }

    /** Есть ли у пользователя доступ к сервису (логин или ключ). */
    val hasAccess: Boolean get() = accessSource.value != Entitlement.Source.NONE

    /** Доступа нет, а ключ отклонён или срок вышел. */
    val isExpired: Boolean
        get() = !hasAccess && (store.keyRejected() || Expiry.isExpired(expireUnix.value))

    /** Строка срока для карточки. */
    fun getExpiryLine(): String =
        Expiry.cardText(app, expireUnix.value)
            ?: app.getString(R.string.term_first_connect)

    /**
     * Строка срока на экране подключения: когда срок известен, берём текст карточки;
     * иначе общая фраза «доступ активен».
     */
    fun getAccessLine(): String =
        Expiry.cardText(app, expireUnix.value)?.let {
            app.getString(R.string.access_line, it)
        } ?: app.getString(R.string.access_active)

    /** Закрыть экран ввода ключа и вернуться к экрану доступа. */
    fun cancelKeyEntry() {
        wantsKeyEntry.value = false
        keyError.value = null
        reload()
    }

    /** Показать экран ввода ключа поверх экрана доступа. */
    fun askForLogin() {
        keyError.value = null
        wantsKeyEntry.value = true
        reload()
    }

    /**
     * Принять ключ доступа. При смене ключа сбрасываем срок, чтобы он пересчитался под новый ключ.
     * Список каналов строим сразу из сохранённых шаблонов, затем при refreshInBackground в фоне
     * обновляем список каналов и серверы из подписки, не дожидаясь их. Возвращает false, если
     * ключ не похож на ключ доступа.
     */
    suspend fun applyKey(rawKey: String, refreshInBackground: Boolean = true): Boolean {
        // The key is normalized before both the format check and the comparison with the stored
        // key, so formatting differences do not count as a new key.
        val k = VegaAPI.normalizeKey(rawKey)
        if (!VegaAPI.looksLikeKey(k)) return false

        // Expiry is reset only when the key really changes; re-entering the same key keeps the
        // known expiry.
        if (store.accessKey() != k) {
            store.setExpireUnix(0)
            expireUnix.value = 0
        }
        store.setAccessKey(k)
        store.setKeyRejected(false)
        store.setSubscriptionUrl(VegaAPI.subscriptionURL(k))

        // Список ссылок для этого ключа.
        val links = store.channelLinks(k)
        store.setBuiltinLinks(links)
        // servers() is read after setBuiltinLinks, so the default active server comes from the new
        // key's set. With an empty set the active id becomes null.
        val best = store.servers().firstOrNull()
        store.setActiveId(best?.id)
        Diag.shared.i("доступ открыт, каналов: ${links.size}")

        // The screen choice in reload depends on wantsKeyEntry, so the flag is cleared first.
        wantsKeyEntry.value = false
        reload()

        if (refreshInBackground) {
            // Не блокируем вход: обновления идут в фоне.
            viewModelScope.launch { refreshChannelList() }
            viewModelScope.launch { refreshFromAPI() }
        }
        return true
    }

    /**
     * Успешный вход в аккаунт: сохраняем токен сессии и логин, принимаем ключ через applyKey,
     * затем срок из ответа входа.
     */
    suspend fun signedIn(s: Account.Session) {
        store.setSession(s.token, s.login)
        // applyKey zeroes the stored expiry when the key changes, so the expiry from the session
        // is written only after it returns.
        applyKey(s.key)
        if (s.expireUnix > 0) {
            store.setExpireUnix(s.expireUnix)
            expireUnix.value = s.expireUnix
            reload()
        }
        showToast(app.getString(R.string.toast_signed_in))
    }

    /** Выйти из аккаунта: обрыв + очистка + logout. */
    suspend fun signOut(vpn: VpnController) {
        // The token is read before clearSession so the server logout can still be sent with it.
        val token = store.sessionToken()
        // The tunnel is torn down before the session is cleared.
        vpn.disconnect()
        store.clearSession()
        keyError.value = null
        wantsKeyEntry.value = false
        reload()
        // Local sign-out is already finished by this point, so it does not depend on this network
        // call.
        if (token.isNotEmpty()) Account.logout(token)
        Diag.shared.i("выход из аккаунта")
    }

    /** Подтвердить токен сессии при старте — актуальный доступ и срок. */
    suspend fun checkSession() {
        val token = store.sessionToken()
        if (token.isEmpty()) return
        // Неуверенный сбой (например, нет сети) не разлогинивает;
        // разлогиниваем только когда сервер отозвал сессию.
        val s = when (val st = Account.check(token)) {
            is Account.SessionState.Valid -> st.session
            is Account.SessionState.Invalid -> {
                Diag.shared.w("сессия отозвана сервером — прошу войти заново")
                store.clearSession()
                reload()
                return
            }
            is Account.SessionState.Unknown -> {
                Diag.shared.i("сессию проверить не удалось — работаю по последнему известному сроку")
                return
            }
        }
        if (s.login.isNotEmpty()) store.setSession(token, s.login)
        // The key is applied without background refreshes here, and the expiry is written after it
        // because applyKey may have just zeroed it.
        if (store.accessKey() != s.key) applyKey(s.key, refreshInBackground = false)
        if (s.expireUnix > 0) {
            store.setExpireUnix(s.expireUnix)
            expireUnix.value = s.expireUnix
        }
        reload()
    }

    /**
     * Свежий список каналов с сервера. Принимается, только если его версия не ниже уже известной.
     * Сразу выходит, если сохранённый список ещё не устарел.
     */
    suspend fun refreshChannelList(): Boolean {
        val now = System.currentTimeMillis()
        // The same timestamp is used for the staleness check and as the saved fetch time.
        if (!store.remoteChannelsAreStale(now)) return false

        val remote = RemoteChannels.fetch { Diag.shared.i(it) } ?: return false
        // Защита от отката: принимаем список, только если он не старее уже известного.
        if (remote.version < store.remoteChannelsVersion()) {
            Diag.shared.w("список каналов: пришла версия ${remote.version}, у нас ${store.remoteChannelsVersion()} — не принимаю")
            return false
        }
        store.saveRemoteChannels(remote.version, remote.templates, now, remote.settingsJson)
        // Активный набор для текущего ключа берём теперь по НОВЫМ условиям — пользователь увидит
        // свежий список каналов сразу, а не только после следующего входа.
        val key = key.value
        // Without a key only the templates are saved; the active links are rebuilt on the next
        // applyKey.
        if (key.isNotEmpty()) {
            store.setBuiltinLinks(store.channelLinks(key))
            reload()
        }
        Diag.shared.i("список каналов обновлён: версия ${remote.version}, каналов ${remote.templates.size}")
        return true
    }

    /** Подтянуть списки серверов для ключа и вшить в сейф. */
    suspend fun refreshFromAPI(): Boolean {
        val k = key.value
        if (k.isEmpty()) return false
        VegaAPI.deviceId = DiagReport.installId(store)
        val url = VegaAPI.subscriptionURL(k)
        // Предпочтительная страна пользователя.
        val pref = store.preferredCountry()
        val result = Subscription.fetch(url, pref) { Diag.shared.i(it) }
        return if (result.ok) {
            // Запоминаем известные страны из подписки.
            store.setKnownCountries(result.countries)
            store.applySubscription(result.links)
            result.expireUnix?.let { store.setExpireUnix(it) }
            // Срок не пришёл, а сохранённый уже вышел — сбрасываем его.
            if (result.expireUnix == null && Expiry.isExpired(store.expireUnix())) {
                store.setExpireUnix(0)
            }
            store.setKeyRejected(false)
            reload()
            true
        } else {
            // 403 — сервер отклонил ключ; запоминаем это.
            if (result.statusCode == 403) {
                store.setKeyRejected(true)
                reload()
            }
            false
        }
    }

    /** Кнопка-обновление с экрана подключения: spinner, затем результат тостом. */
    suspend fun refreshServers() {
        busy.value = true
        try {
            val ok = refreshFromAPI()
            // The rejected flag is checked only after a failure, to tell a rejected key apart from
            // a network error.
            val msg = if (ok) R.string.toast_servers_updated
            else if (store.keyRejected()) R.string.toast_key_expired
            else R.string.toast_no_network
            showToast(app.getString(msg))
        } finally {
            busy.value = false
        }
    }

    /** Открыть поддержку. */
    fun openSupport() = open(VegaAPI.supportURL())

    /** Открыть оплату на сайте, сразу с подставленным ключом. */
    fun openBuy() = open(VegaAPI.buyURL(key.value.takeIf { it.isNotEmpty() }))

    /** Открыть реферальную ссылку. */
    fun openInvite() = open("https://t.me/example_service_bot?start=invite")

    /** Открыть бота в Telegram. */
    fun openBot() = open("https://t.me/example_service_bot")

    private fun open(url: String) {
        try {
            getApplication<Application>().startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            // Failures such as having no app that can handle the link are shown as a toast instead
            // of crashing.
            showToast(app.getString(R.string.toast_link_fail))
        }
    }

    fun showToast(text: String) {
        // The previous timer is cancelled so it cannot clear the new message before its own 2.2
        // seconds run out.
        toastJob?.cancel()
        toast.value = text
        toastJob = viewModelScope.launch {
            delay(2200)
            toast.value = null
        }
    }

    private var toastJob: Job? = null
}

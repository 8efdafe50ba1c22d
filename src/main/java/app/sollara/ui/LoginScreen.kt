/*
 * Runs a two-step sign-in. In the first step the user enters a login and Account.requestCode is
 * called; on success codeSent becomes true, the login field locks and a code field appears. In the
 * second step Account.verify is called, and a success is passed to model.signedIn before the
 * screen closes. All state lives in local remember holders that the two coroutine helpers write
 * and the layout reads, and busy blocks new requests while one is running. Field is the shared
 * styled text input used for both steps.
 */
package app.sollara.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sollara.R
import app.sollara.core.Account
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(model: AppModel, onClose: () -> Unit) {
    val context = LocalContext.current
    var login by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Validation follows the active step: once a code has been sent only the code is checked, so
    // the main button's enabled state depends on which field is showing.
    val loginOk = if (codeSent) Account.looksLikeCode(code) else Account.looksLikeLogin(login)

    // The system back gesture goes to onClose, the same action as the back label at the top.
    BackHandler(onBack = onClose)

    // Clears any old error and marks the screen busy. The finally block resets busy even if the
    // call throws, so the button cannot stay stuck on the waiting label. A non-null failure from
    // Account.requestCode means the request failed and is shown as its string resource.
    fun requestCode(resendOnly: Boolean = false): Job = scope.launch {
        error = null
        busy = true
        try {
            val failure = Account.requestCode(login)
            if (failure != null) {
                error = context.getString(Account.textRes(failure))
            } else {
                codeSent = true
                // A first request clears any code left from before, but a resend keeps what the
                // user has already typed.
                if (!resendOnly) code = ""
            }
        } finally {
            busy = false
        }
    }

    // Account.verify returns a Result. On success its value goes to model.signedIn and then the
    // screen closes. On failure, any throwable that is not a FailureException is reported as
    // Failure.SERVER.
    fun enter(): Job = scope.launch {
        error = null
        busy = true
        try {
            val result = Account.verify(login, code)
            result.onSuccess { model.signedIn(it); onClose() }
                .onFailure {
                    val f = (it as? Account.FailureException)?.failure ?: Account.Failure.SERVER
                    error = context.getString(Account.textRes(f))
                    // Only expired or rate-limited failures wipe the code, so a new one has to be
                    // entered. Other failures keep the input so it can be corrected.
                    if (f == Account.Failure.EXPIRED || f == Account.Failure.TOO_MANY) code = ""
                }
        } finally {
            busy = false
        }
    }

    // Layers StarsView behind the scrollable form inside one full-screen box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.background)
            // Swallows taps so they don't fall through to what lies beneath.
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {},
    ) {
        StarsView()
        // The system-bar and keyboard insets come before verticalScroll, so the scroll viewport
        // shrinks above the keyboard. The horizontal padding comes after it and applies to the
        // scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Top) {
                Text(
                    "‹ ${context.getString(R.string.back)}",
                    color = Theme.accentSilver,
                    fontSize = 14.sp,
                    modifier = Modifier.clickable { onClose() },
                )
            }
            Text(
                context.getString(R.string.login_title),
                color = Theme.textPrimary,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 6.dp),
            )
            Text(
                context.getString(R.string.login_lead),
                color = Theme.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )

            // The login field is disabled once a code is sent, so the login passed to verify stays
            // the one the code was requested for.
            Field(
                value = login,
                onChange = { login = it },
                placeholder = context.getString(R.string.login_placeholder),
                keyboard = KeyboardType.Email,
                mono = false,
                enabled = !codeSent,
            )
            if (codeSent) {
                Field(
                    value = code,
                    onChange = { code = Account.digits(it, 6) },
                    placeholder = context.getString(R.string.code_placeholder),
                    keyboard = KeyboardType.Number,
                    mono = true,
                    enabled = true,
                )
            }

            error?.let { Text(it, color = Theme.danger, fontSize = 13.sp, textAlign = TextAlign.Center) }

            // busy is checked first, so the waiting label replaces both the get-code and enter
            // labels while either request runs.
            BigButton(
                text = context.getString(
                    when {
                        busy -> R.string.one_moment
                        codeSent -> R.string.enter
                        else -> R.string.get_code
                    }
                ),
                enabled = !busy && loginOk,
                onClick = { if (codeSent) enter() else requestCode() },
            )

            if (codeSent) {
                Text(
                    context.getString(R.string.code_sent_where),
                    color = Theme.textPrimary,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().glassCard(14).padding(12.dp),
                )
                BigButton(
                    context.getString(R.string.open_bot),
                    false,
                    onClick = { model.openBot() },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        context.getString(R.string.code_life),
                        color = Theme.textMuted,
                        fontSize = 12.sp,
                    )
                    // Resend is disabled only while busy, not by loginOk, so it still works when
                    // the code field is empty or partly filled.
                    Text(
                        context.getString(R.string.resend),
                        color = Theme.accentSilver,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable(enabled = !busy) { requestCode(resendOnly = true) },
                    )
                }
            } else {
                Text(
                    context.getString(R.string.where_code),
                    color = Theme.textMuted,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * A fixed-height glass box with a text input inside it. Because BasicTextField has no placeholder
 * of its own, the hint text is drawn underneath it in the same box.
 */
@Composable
fun Field(
    placeholder: String,
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    keyboard: KeyboardType,
    mono: Boolean,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .glassCard(14)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder appears only while value is empty and is drawn before the input, so the
        // typed text and cursor sit on top of it.
        if (value.isEmpty()) {
            Text(placeholder, color = Theme.textMuted, fontSize = 15.sp)
        }
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            enabled = enabled,
            textStyle = TextStyle(
                color = Theme.textPrimary,
                fontSize = 15.sp,
                fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboard, autoCorrectEnabled = false),
            cursorBrush = SolidColor(Theme.halo),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

package app.sollara.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Через 2 с сбрасывает флаг «скопировано». */
suspend fun resetCopiedAfterDelay(copied: MutableState<Boolean>) {
    // If the coroutine is cancelled during this delay, delay throws and the flag is never reset.
    delay(2_000)
    copied.value = false
}

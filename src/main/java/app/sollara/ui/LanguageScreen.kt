/*
 * Shows a round globe button for the header and a language-picker sheet. LanguageScreen reads the
 * saved language, lists a system-language entry followed by AppLanguage.all, and marks the
 * matching row in bold with a check mark. Tapping the current row only closes the sheet. Tapping
 * any other row passes its code to AppLanguage.set, together with the Activity found by walking up
 * the context chain.
 */
package app.sollara.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.sollara.R
import app.sollara.core.AppLanguage

/** Круглая кнопка-глобус для шапки. */
@Composable
fun GlobeButton(onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(44.dp).glassCard(22).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = "🌐", fontSize = 20.sp, modifier = Modifier.padding(bottom = 1.dp))
    }
}

/** Поднимается по цепочке [ContextWrapper] до [Activity]; null, если её нет. */
private fun activity(context: Context): Activity? {
    var current: Context? = context
    // Activity is itself a ContextWrapper, so it is checked inside the loop. The loop stops once a
    // context is not a wrapper, or baseContext is null.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/** Экран выбора языка интерфейса. */
@Composable
fun LanguageScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    val current = AppLanguage.saved(context)
    // Each option pairs a language code with its display name, and the pair is destructured in the
    // loop below.
    val options = listOf("" to context.getString(R.string.lang_system)) + AppLanguage.all
    Sheet(context.getString(R.string.language), onClose) {
        // If no Activity is found, a tap on a non-current row does nothing and the sheet stays
        // open.
        options.forEach { (code, name) ->
            Row(
                modifier = Modifier.fillMaxWidth().glassCard(14)
                    .clickable(onClick = { if (code == current) onClose() else activity(context)?.let { AppLanguage.set(it, code) } })
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    name,
                    color = Theme.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = if (code == current) FontWeight.SemiBold else FontWeight.Normal,
                )
                // The weighted spacer pushes the check mark to the right edge of the row.
                Spacer(Modifier.weight(1f))
                // If the saved code matches no option, no row gets a mark.
                if (code == current) Text("✓", color = Theme.accentSilver, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

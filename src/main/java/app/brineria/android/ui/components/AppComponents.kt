/*
 * The shared building blocks of the screens: a white outlined card, a text field, a small badge and
 * the snackbar host that shows error messages. They take their colors from the brand palette.
 */
package app.brineria.android.ui.components


import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.brineria.android.R
import app.brineria.android.ui.theme.darkInk
import app.brineria.android.ui.theme.lineGray
import app.brineria.android.ui.theme.signalDeep
import app.brineria.android.ui.theme.signalOrange
import app.brineria.android.ui.theme.signalTint
import app.brineria.android.ui.theme.softInk
import app.brineria.android.ui.theme.statusRed
import app.brineria.android.ui.theme.white

/** Card shape: 12dp corners, which callers also clip to so ripples stay inside. */
private val CardShape = RoundedCornerShape(12.dp)

/** White card with a thin line-gray border; the content is a column inside [contentPadding]. */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = modifier,
        shape = CardShape,
        colors = CardDefaults.cardColors(containerColor = white, contentColor = darkInk),
        border = BorderStroke(1.dp, lineGray),
    ) {
        Column(modifier = Modifier.padding(contentPadding), content = content)
    }
}

/** Outlined text field with an optional label and placeholder; single-line unless told otherwise. */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = softInk.copy(alpha = 0.6f)) } },
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        shape = CardShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = signalOrange,
            unfocusedBorderColor = lineGray,
            focusedLabelColor = signalOrange,
            cursorColor = signalOrange,
            focusedContainerColor = white,
            unfocusedContainerColor = white,
        ),
    )
}

/** Kopfzeile mit Zurück, Titel und Untertitel (Admin- und Veranstaltungsseite). */
@Composable
fun ScreenHeader(onBack: () -> Unit, @StringRes title: Int, @StringRes subtitle: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().background(white).padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.parade_back))
        }
        Column {
            Text(stringResource(title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Text(
                stringResource(subtitle),
                color = softInk.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Small pill-shaped label; soft peach with deep orange text unless the caller sets colors. */
@Composable
fun AppBadge(text: String, background: Color = signalTint, contentColor: Color = signalDeep) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(background)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = contentColor,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Snackbar host whose snackbars show error messages: white text on the error red. */
@Composable
fun ErrorSnackbarHost(hostState: SnackbarHostState) {
    SnackbarHost(hostState = hostState) { data ->
        Snackbar(snackbarData = data, containerColor = statusRed, contentColor = white)
    }
}

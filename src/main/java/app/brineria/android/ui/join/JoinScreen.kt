/*
 * Renders the form for joining a group by invite code as a stateless screen: it reads every value
 * from JoinUiState and reports each edit, role pick, join tap or cancel through the given
 * callbacks, so the caller owns the state and must feed updated values back in. JoinScreen lays
 * out the form and builds one RoleOption per JoinRole entry. Each RoleOption picks its label and
 * description strings and draws a RoleDot marker in that role's color.
 */
package app.brineria.android.ui.join

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.brineria.android.R
import app.brineria.android.ui.components.AppCard
import app.brineria.android.ui.components.AppTextField
import app.brineria.android.ui.components.PillButton
import app.brineria.android.ui.components.SecondaryPillButton
import app.brineria.android.ui.theme.HazardStripeBar
import app.brineria.android.ui.theme.lineGray
import app.brineria.android.ui.theme.markerEnd
import app.brineria.android.ui.theme.markerParticipant
import app.brineria.android.ui.theme.markerStart
import app.brineria.android.ui.theme.paper
import app.brineria.android.ui.theme.signalOrange
import app.brineria.android.ui.theme.signalTint
import app.brineria.android.ui.theme.softInk
import app.brineria.android.ui.theme.white

/**
 * Formular zum Beitreten einer Gruppe per Einladungscode, mit Gerätename und Rollenauswahl.
 */
@Composable
fun JoinScreen(
    state: JoinUiState,
    onInviteCodeChange: (String) -> Unit,
    onDeviceNameChange: (String) -> Unit,
    onRoleChange: (JoinRole) -> Unit,
    onJoin: () -> Unit,
    onCancel: () -> Unit,
) {
    // The Scaffold's innerPadding is applied before verticalScroll, so the scrolling content stays
    // inset from the system bars instead of sliding under them.
    Scaffold(containerColor = paper) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).verticalScroll(rememberScrollState()),
        ) {
            // The stripe bar sits outside the 16.dp padded column, so it spans the full width and
            // scrolls away with the form.
            HazardStripeBar()
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(stringResource(R.string.join_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)

                AppCard(modifier = Modifier.fillMaxWidth()) {
                    AppTextField(
                        value = state.inviteCode,
                        onValueChange = onInviteCodeChange,
                        label = stringResource(R.string.join_code_label),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    AppTextField(
                        value = state.deviceName,
                        onValueChange = onDeviceNameChange,
                        label = stringResource(R.string.join_name_label),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        stringResource(R.string.join_role_heading).uppercase(),
                        style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.5.sp),
                        fontWeight = FontWeight.SemiBold,
                        color = softInk,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Column(modifier = Modifier.selectableGroup(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Options appear in the declaration order of JoinRole.entries. Because
                        // selection is an equality check against state.role, at most one option is
                        // highlighted at a time.
                        JoinRole.entries.forEach { role ->
                            RoleOption(role = role, selected = state.role == role, onClick = { onRoleChange(role) })
                        }
                    }
                    // When error is null, neither the spacer nor the text is emitted, so the
                    // button row moves up by the 12.dp gap.
                    state.error?.let { error ->
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(error, style = MaterialTheme.typography.bodySmall, color = markerEnd)
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // The join button's label and enabled flag come only from state. isJoining
                        // switches the label to the in-progress text, and canJoin alone decides
                        // whether taps reach onJoin. The 1f weight gives this button all the row
                        // width the cancel button does not use.
                        PillButton(
                            text = stringResource(
                                if (state.isJoining) R.string.join_in_progress else R.string.dashboard_join_button,
                            ),
                            onClick = onJoin,
                            modifier = Modifier.weight(1f),
                            enabled = state.canJoin,
                        )
                        SecondaryPillButton(
                            text = stringResource(R.string.auth_cancel),
                            onClick = onCancel,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun RoleOption(
    role: JoinRole,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // This when is an expression over the enum, so it must cover every JoinRole entry. A new role
    // needs its own string pair here and its own branch in RoleDot.
    val (labelRes, descRes) = when (role) {
        JoinRole.ORDNER -> R.string.join_role_participant to R.string.join_role_participant_desc
        JoinRole.ANFANG -> R.string.join_role_start to R.string.join_role_start_desc
        JoinRole.ENDE -> R.string.join_role_end to R.string.join_role_end_desc
        JoinRole.BEOBACHTER -> R.string.join_role_observer to R.string.join_role_observer_desc
    }
    // Modifier order matters here. Clipping first makes both the background and the selection
    // ripple follow the rounded shape. Padding comes after selectable, so the 12.dp inset still
    // counts as part of the tap target. The RadioButton role, together with the selectableGroup on
    // the parent column, exposes the options as a single-choice group to accessibility services.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) signalTint else white)
            .border(
                BorderStroke(1.dp, if (selected) signalOrange else lineGray),
                RoundedCornerShape(8.dp),
            )
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            RoleDot(role)
            Spacer(modifier = Modifier.size(8.dp))
            Text(stringResource(labelRes), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        }
        Spacer(modifier = Modifier.height(2.dp))
        // The 18.dp start padding equals the 10.dp dot plus the 8.dp spacer in the row above, so
        // the description lines up under the label text rather than under the dot.
        Text(
            stringResource(descRes),
            style = MaterialTheme.typography.bodySmall,
            color = softInk.copy(alpha = 0.8f),
            modifier = Modifier.padding(start = 18.dp),
        )
    }
}

@Composable
private fun RoleDot(role: JoinRole) {
    // Size and circular clip are shared by every branch. Each branch then adds either a fill color
    // or, for BEOBACHTER, a 2.dp border, and the 10.dp size matches the indent that RoleOption
    // assumes.
    val dotModifier = Modifier.size(10.dp).clip(CircleShape)
    when (role) {
        JoinRole.ORDNER -> Box(modifier = dotModifier.background(markerParticipant))
        JoinRole.ANFANG -> Box(modifier = dotModifier.background(markerStart))
        JoinRole.ENDE -> Box(modifier = dotModifier.background(markerEnd))
        // Beobachter: nur ein Ring statt gefülltem Punkt
        JoinRole.BEOBACHTER -> Box(modifier = dotModifier.border(2.dp, Color(0xFF9CA3AF), CircleShape))
    }
}

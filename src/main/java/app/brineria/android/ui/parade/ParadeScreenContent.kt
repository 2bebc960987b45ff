/*
 * Lays out the parade screen as one column: a stripe bar and header on top, then a map with a
 * recenter button, then a scrollable panel with the tracking control, participants and invite
 * card. ParadeScreenContent keeps the state, context and callbacks, and invoke draws them inside
 * the caller's padding. confirmAction and recenterTick are mutable holders shared with the caller.
 * The header writes a pending choice into confirmAction, and the recenter button increments
 * recenterTick, which is then passed to the map. Starting tracking goes through the permission
 * launcher, while stopping calls onToggleTracking directly.
 */
package app.brineria.android.ui.parade

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.brineria.android.R
import app.brineria.android.ui.components.PillButton
import app.brineria.android.ui.components.SecondaryPillButton
import app.brineria.android.ui.map.OsmMap
import app.brineria.android.ui.theme.HazardStripeBar
import app.brineria.android.ui.theme.darkInk
import app.brineria.android.ui.theme.lineGray
import app.brineria.android.ui.theme.white

internal class ParadeScreenContent(
    private val state: ParadeUiState,
    private val onBack: () -> Unit,
    private val context: Context,
    private val onOpenAdmin: () -> Unit,
    private val onOpenEvents: () -> Unit,
    private val confirmAction: MutableState<ConfirmAction?>,
    private val recenterTick: MutableIntState,
    private val onToggleTracking: () -> Unit,
    private val trackingPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    /**
     * Must run in composition. innerPadding is applied once, on the outer column, so the map and
     * the panel both sit inside it.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            HazardStripeBar()
            // onInvite does nothing when inviteCode is null. Delete and leave only record a
            // ConfirmAction in the shared holder; no parade is changed here, and acting on the
            // choice is left to whoever reads confirmAction.
            ParadeHeader(
                state = state,
                onBack = onBack,
                onInvite = {
                    state.inviteCode?.let { shareInvite(context, state.paradeName, it) }
                },
                onOpenAdmin = onOpenAdmin,
                onOpenEvents = onOpenEvents,
                onDeleteParade = { confirmAction.value = ConfirmAction.DELETE },
                onLeaveParade = { confirmAction.value = ConfirmAction.LEAVE },
            )
            HorizontalDivider(thickness = 1.dp, color = lineGray)
            // The 0.55 and 0.45 weights split only the height left after the bar, header and
            // divider are measured. For example, 800dp left gives a 440dp map and a 360dp panel.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.55f),
                contentAlignment = Alignment.TopStart,
            ) {
                // The unnamed label is resolved here because toDeviceMarkers runs outside
                // composition where string resources are read.
                OsmMap(
                    markers = state.toDeviceMarkers(stringResource(R.string.parade_device_unnamed)),
                    waypointMarkers = state.toWaypointMarkers(),
                    plannedRoutePoints = state.plannedRoutePoints,
                    liveRoutePoints = state.liveRoutePoints,
                    modifier = Modifier.fillMaxSize(),
                    recenterTick = recenterTick.intValue,
                )
                // Bumping the tick asks the map to recenter.
                SmallFloatingActionButton(
                    onClick = { recenterTick.intValue = recenterTick.intValue + 1 },
                    modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                    containerColor = white,
                    contentColor = darkInk,
                ) {
                    Icon(Icons.Filled.LocationOn, contentDescription = null)
                }
            }
            // verticalScroll comes before padding, so the 16dp padding scrolls with the cards
            // instead of staying fixed around them.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.45f)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Observers get no tracking button at all, but the participants and invite cards
                // still appear for them.
                if (!state.isObserver) {
                    if (state.isTracking) {
                        SecondaryPillButton(
                            text = stringResource(R.string.parade_tracking_stop),
                            onClick = onToggleTracking,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        // Starting does not call onToggleTracking. It launches the permission
                        // request, and what happens after a grant or a denial is decided by the
                        // launcher's result handler, outside this class.
                        PillButton(
                            text = stringResource(R.string.parade_tracking_start),
                            onClick = { trackingPermissionLauncher.launch(trackingPermissions()) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                ParticipantsCard(state = state)
                // Shown under the same non-null inviteCode condition that makes the header's
                // invite action work, and shares the same name and code.
                state.inviteCode?.let { code ->
                    InviteCard(
                        paradeName = state.paradeName,
                        inviteCode = code,
                        onShare = { shareInvite(context, state.paradeName, code) },
                    )
                }
            }
        }
    }
}

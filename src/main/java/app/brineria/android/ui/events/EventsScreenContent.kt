package app.brineria.android.ui.events

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.brineria.android.R
import app.brineria.android.data.model.ParadeEvent
import app.brineria.android.ui.components.SecondaryPillButton
import app.brineria.android.ui.theme.HazardStripeBar
import app.brineria.android.ui.theme.LineGray
import app.brineria.android.ui.theme.SoftInk

internal class EventsScreenContent(
    internal val onBack: Function0<Unit>,
    internal val state: EventsUiState,
    internal val onLoginClick: Function0<Unit>,
    internal val onNameInputChange: Function1<String, Unit>,
    internal val onSaveName: Function0<Unit>,
    internal val onNewEvent: Function0<Unit>,
    internal val onVeranstalterChange: Function1<String, Unit>,
    internal val onStartChange: Function1<String, Unit>,
    internal val onEndChange: Function1<String, Unit>,
    internal val onSaveForm: Function0<Unit>,
    internal val onCancelForm: Function0<Unit>,
    internal val onEditEvent: Function1<ParadeEvent, Unit>,
    internal val filePicker: ManagedActivityResultLauncher<Array<String>, Uri>,
    internal val onViewPermit: Function1<String, Unit>,
    internal val onGenerateUploadLink: Function1<String, Unit>,
    internal val confirm: MutableState<EventsConfirm>,
    internal val uploadTargetEventId: MutableState<String?>,
) : Function3<PaddingValues, Composer, Int, Unit> {
    override fun invoke(innerPadding: PaddingValues, composer: Composer, changed: Int) {
        var dirty = changed
        // When the caller has not already settled the padding's status (bits 1 and 2 clear), it is
        // compared here: 4 means changed, 2 means unchanged.
        if ((dirty and 6) == 0) {
            dirty = dirty or (if (composer.changed(innerPadding)) 4 else 2)
        }
        // The masked value 18 means the padding is unchanged (2) and bit 16 is clear; only then
        // can the whole content be skipped.
        if ((dirty and 0x13) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1989627211, dirty, -1, "app.brineria.android.ui.events.EventsScreen.<anonymous> (EventsScreen.kt:174)")
            }
            // innerPadding comes from the surrounding scaffold, so this padding keeps the stripes
            // and header clear of its bars.
            val modifier = Modifier.fillMaxSize().padding(innerPadding)
            val confirmState = confirm
            val uploadTarget = uploadTargetEventId

            // Outer column: stripes, header, divider and the scrolling content.
            sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
            val measurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val compositeKeyHash = composer.compositeKeyHash
            val localMap = composer.currentCompositionLocalMap
            val materializedModifier = composer.materializeModifier(modifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            // Layout nodes can only be created under a ComposeUiNode applier; any other applier
            // fails here straight away.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // On first insertion a new layout node is built, and on recomposition the existing
            // node is reused and only its properties are updated.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            updater.set(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
            updater.set(materializedModifier, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
            HazardStripeBar(null, 0.dp, 0.dp, composer, 0, 7)
            EventsHeader(onBack, composer, 0)
            val lineGray = LineGray
            HorizontalDivider(null, 1.dp, lineGray, composer, 432, 1)
            // Only the inner column scrolls, so the stripes, header and divider stay fixed at the
            // top.
            val scrollModifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState(0, composer, 0, 1))
            val spacing = 16.dp
            val contentModifier = scrollModifier.padding(spacing)
            val verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(spacing)

            // Inner scrolling column with the content that depends on the login state.
            sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
            // The spacedBy arrangement puts 16 dp between the cards, the same value as the
            // content's outer padding.
            val contentMeasurePolicy = columnMeasurePolicy(verticalArrangement, Alignment.Start, composer, 6)
            sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val contentKeyHash = composer.compositeKeyHash
            val contentLocalMap = composer.currentCompositionLocalMap
            val materializedContentModifier = composer.materializeModifier(contentModifier)
            val contentConstructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(contentConstructor)
            } else {
                composer.useNode()
            }
            val contentUpdater = Updater<ComposeUiNode>(composer)
            contentUpdater.set(contentMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
            contentUpdater.set(contentLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            contentUpdater.set(contentKeyHash, ComposeUiNode.SetCompositeKeyHash)
            contentUpdater.set(materializedContentModifier, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
            // isLoggedIn has three states: null while the status is still loading, false for the
            // login prompt, and true for the full event list.
            when (state.isLoggedIn) {
                null -> {
                    // Each branch has its own replace group key, so switching login state swaps
                    // its subtree instead of mixing up remembered slots between branches.
                    composer.startReplaceGroup(1646244750)
                    val text = stringResource(R.string.events_loading, composer, 0)
                    val bodyMedium = MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).bodyMedium
                    Text(text, null, SoftInk, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, bodyMedium, composer, 384, 0, 65530)
                    composer.endReplaceGroup()
                }
                false -> {
                    composer.startReplaceGroup(-1332361150)
                    LoginRequiredCard(onLoginClick, composer, 0)
                    composer.endReplaceGroup()
                }
                true -> {
                    composer.startReplaceGroup(1646594802)
                    StammdatenCard(state, onNameInputChange, onSaveName, composer, 0)
                    SecondaryPillButton(
                        stringResource(if (state.events.isEmpty()) R.string.events_new else R.string.events_new_from_previous, composer, 0),
                        onNewEvent,
                        Modifier.fillMaxWidth(),
                        false,
                        composer,
                        384,
                        8
                    )
                    // The form gets its own group, so showing or hiding it does not move the
                    // remembered actions that follow.
                    composer.startReplaceGroup(-1332337121)
                    if (state.showForm) {
                        EventFormCard(state, onVeranstalterChange, onStartChange, onEndChange, onSaveForm, onCancelForm, composer, 0)
                    }
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(-1332316370)
                    var deleteEventAction: Any? = composer.rememberedValue()
                    // No keys are checked, because confirmState is a stable MutableState holder;
                    // the lambda is created once and then kept.
                    if (deleteEventAction === Composer.Empty) {
                        deleteEventAction = { event: ParadeEvent ->
                            confirmState.value = EventsConfirm.DeleteEvent(event)
                        }
                        composer.updateRememberedValue(deleteEventAction)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val onDeleteEvent = deleteEventAction as (ParadeEvent) -> Unit
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(-1332313362)
                    val launcher = filePicker
                    // The upload action captures the launcher, so it is rebuilt whenever a
                    // different launcher instance is passed in.
                    val launcherChanged = composer.changedInstance(launcher)
                    var uploadPermitAction: Any? = composer.rememberedValue()
                    if (launcherChanged || uploadPermitAction === Composer.Empty) {
                        // Remembers the target event, then asks for the permit file.
                        uploadPermitAction = { eventId: String ->
                            uploadTarget.value = eventId
                            launcher.launch(PermitMimeTypes)
                        }
                        composer.updateRememberedValue(uploadPermitAction)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val onUploadPermit = uploadPermitAction as (String) -> Unit
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(-1332304689)
                    var deletePermitAction: Any? = composer.rememberedValue()
                    if (deletePermitAction === Composer.Empty) {
                        deletePermitAction = { eventId: String ->
                            confirmState.value = EventsConfirm.DeletePermit(eventId)
                        }
                        composer.updateRememberedValue(deletePermitAction)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val onDeletePermit = deletePermitAction as (String) -> Unit
                    composer.endReplaceGroup()

                    // Deleting an event or a permit only puts up a confirmation in confirmState,
                    // while editing, viewing and link generation are passed straight through.
                    EventHistoryCard(state, onEditEvent, onDeleteEvent, onUploadPermit, onViewPermit, onDeletePermit, onGenerateUploadLink, composer, 196992)
                    composer.endReplaceGroup()
                }
            }
            sourceInformationMarkerEnd(composer)
            // The end calls close the inner node and its markers first, then the outer column, in
            // the opposite order to how they were opened.
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

/*
 * Draws the Posten section of an admin card from the passed state, reading and writing text
 * buffers and the editing id that the caller owns and hands in as MutableState. Actions go back
 * out through callbacks. The map toggle switches between POSTEN and NONE, and a new-Posten form
 * appears only while the state holds a pending Posten. Existing Posten are listed below, and each
 * row can be swapped in place for an editor. All edit rows share one set of edit buffers, keyed by
 * a single editingId.
 */
package app.brineria.android.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.brineria.android.R
import app.brineria.android.data.model.CentralPosition
import app.brineria.android.ui.components.AppTextField
import app.brineria.android.ui.components.PillButton
import app.brineria.android.ui.components.SecondaryPillButton
import app.brineria.android.ui.theme.lineGray
import app.brineria.android.ui.theme.softInk

/**
 * Card body for managing Posten: map selection toggle, form for a pending new Posten
 * and the list of existing Posten with inline editing.
 */
internal class PostenCardContent(
    private val state: AdminUiState,
    private val onSetMapMode: (MapEditMode) -> Unit,
    private val newName: MutableState<String>,
    private val newDescription: MutableState<String>,
    private val onCreatePosten: (String, String) -> Unit,
    private val onCancelPosten: () -> Unit,
    private val onUpdatePosten: (String, String, String) -> Unit,
    private val onDeletePosten: (String) -> Unit,
    private val editingId: MutableState<String?>,
    private val editName: MutableState<String>,
    private val editDescription: MutableState<String>,
) {
    /**
     * Composable body, meant to be called inside a column. Every section is chosen freshly from
     * state on each recomposition, so nothing here keeps its own memory.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(text = stringResource(id = R.string.admin_posten_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = stringResource(id = R.string.admin_posten_intro), style = MaterialTheme.typography.bodySmall, color = softInk.copy(alpha = 0.8f))
        Spacer(modifier = Modifier.height(8.dp))
        // The button's label and its target mode both depend on the current mode, so one click
        // selects POSTEN and the next returns to NONE.
        if (state.mapMode != MapEditMode.POSTEN) {
            PillButton(text = stringResource(id = R.string.admin_posten_select), onClick = { onSetMapMode(MapEditMode.POSTEN) }, modifier = Modifier.fillMaxWidth())
        } else {
            SecondaryPillButton(text = stringResource(id = R.string.admin_route_stop_selecting), onClick = { onSetMapMode(MapEditMode.NONE) }, modifier = Modifier.fillMaxWidth())
        }
        // The form depends only on pendingPosten being non-null. Clearing it is up to
        // onCancelPosten or the creation flow, not this code.
        if (state.pendingPosten != null) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = stringResource(id = R.string.admin_posten_new_title), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(6.dp))
            // The placeholder number is the next ordinal. With 3 existing Posten it is formatted
            // with 4.
            AppTextField(value = newName.value, onValueChange = { newName.value = it }, placeholder = stringResource(id = R.string.admin_posten_name_placeholder, (state.posten.size + 1)), modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(6.dp))
            AppTextField(value = newDescription.value, onValueChange = { newDescription.value = it }, placeholder = stringResource(id = R.string.admin_posten_description_placeholder), modifier = Modifier.fillMaxWidth(), singleLine = false)
            Spacer(modifier = Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Save is blocked while state.isBusy to prevent double submits, but Cancel stays
                // enabled. The description is passed as the raw buffer string, so an empty field
                // arrives as "" rather than null.
                PillButton(text = stringResource(id = R.string.admin_save), onClick = { onCreatePosten(newName.value, newDescription.value) }, modifier = Modifier.weight(1f), enabled = !state.isBusy)
                SecondaryPillButton(text = stringResource(id = R.string.auth_cancel), onClick = onCancelPosten, modifier = Modifier.weight(1f))
            }
        }
        // The empty hint shows only when there are no Posten and no pending form, so it never
        // competes with the new-Posten form.
        if (state.posten.isEmpty() && state.pendingPosten == null) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = stringResource(id = R.string.admin_posten_empty), style = MaterialTheme.typography.bodySmall, color = softInk.copy(alpha = 0.7f))
        }
        if (state.posten.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = stringResource(id = R.string.admin_posten_list_title, state.posten.size), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            state.posten.forEachIndexed { index: Int, pos: CentralPosition ->
                if (index > 0) {
                    // The divider is drawn only before rows after the first, so n rows get n−1
                    // separators.
                    HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), thickness = 1.dp, color = lineGray)
                }
                // Because editingId holds one value, at most one row is in edit mode at a time.
                if (editingId.value == pos.id) {
                    // Save sends the current buffers to onUpdatePosten and then clears editingId,
                    // closing the editor whatever the update's outcome. Cancel only clears
                    // editingId and leaves the buffers to be overwritten at the next edit.
                    PostenEditRow(name = editName.value, description = editDescription.value, onNameChanged = { editName.value = it }, onDescriptionChanged = { editDescription.value = it }, onSave = { onUpdatePosten(pos.id, editName.value, editDescription.value); editingId.value = null }, onCancel = { editingId.value = null })
                } else {
                    // Starting an edit seeds the shared buffers from the Posten and turns null
                    // fields into "". Opening another row therefore discards any unsaved text from
                    // the previous one.
                    PostenRow(posten = pos, onEdit = { editingId.value = pos.id; editName.value = pos.name.orEmpty(); editDescription.value = pos.description.orEmpty() }, onDelete = { onDeletePosten(pos.id) })
                }
            }
        }
    }
}

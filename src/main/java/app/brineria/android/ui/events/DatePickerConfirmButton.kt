/*
 * Confirm button for a date picker, whose click copies the selected date into pickedDateMillis and
 * hides the date picker. It then shows the time picker only when a date is set, so the date and
 * time steps share state through these MutableState flags. The click handler is kept until a
 * different datePickerState is passed.
 */
package app.brineria.android.ui.events

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import app.brineria.android.R

@OptIn(ExperimentalMaterial3Api::class)
internal class DatePickerConfirmButton(
    internal val datePickerState: DatePickerState,
    internal val pickedDateMillis: MutableState<Long?>,
    internal val showDatePicker: MutableState<Boolean>,
    internal val showTimePicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val onClick = remember(datePickerState) {
            // Takes over the picked date, closes the date picker and opens the time picker.
            {
                pickedDateMillis.value = datePickerState.selectedDateMillis
                showDatePicker.value = false
                // The check runs after the assignment, so when no date is selected (null) the
                // dialog closes without going on to the time step.
                if (pickedDateMillis.value != null) {
                    showTimePicker.value = true
                }
            }
        }
        TextButton(onClick) { Text(stringResource(R.string.admin_save)) }
    }
}

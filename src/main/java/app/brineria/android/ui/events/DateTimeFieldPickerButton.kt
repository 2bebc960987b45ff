package app.brineria.android.ui.events

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class DateTimeFieldPickerButton(
    internal val datePickerState: DatePickerState,
    internal val pickedDateMillis: MutableState<Long?>,
    internal val showDatePicker: MutableState<Boolean>,
    internal val showTimePicker: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // A value of 2 in the low two bits means the parent reports no change; only then may the
        // button skip while the composer is skipping.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(842335649, changed, -1, "app.brineria.android.ui.events.DateTimeField.<anonymous> (EventsScreen.kt:499)")
            }
            composer.startReplaceGroup(255391725)
            // The confirm action captures datePickerState, so it is rebuilt when that state
            // instance changes; the MutableState holders are not checked.
            val stateChanged = composer.changed(datePickerState)
            val datePickerState = datePickerState
            val pickedDateMillis = pickedDateMillis
            val showDatePicker = showDatePicker
            val showTimePicker = showTimePicker
            var onConfirm: Any? = composer.rememberedValue()
            // Composer.Empty marks the first composition, when nothing has been remembered yet in
            // this slot.
            if (stateChanged || onConfirm === Composer.Empty) {
                // Takes over the picked date, closes the date picker and opens the time picker.
                onConfirm = {
                    pickedDateMillis.value = datePickerState.selectedDateMillis
                    showDatePicker.value = false
                    if (pickedDateMillis.value != null) {
                        // The time picker opens only after a date was actually selected;
                        // confirming with no selection just closes the date picker.
                        showTimePicker.value = true
                    }
                }
                composer.updateRememberedValue(onConfirm)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = onConfirm as () -> Unit
            composer.endReplaceGroup()
            // The button label comes from a shared singleton lambda, so it is not reallocated on
            // each recomposition.
            TextButton(onClick, null, false, null, null, null, null, null, null, `ComposableSingletons$EventsScreenKt`.`lambda-4`, composer, 805306368, 510)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

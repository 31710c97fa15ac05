package de.evnotix.rezeptapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Both states belong to the caller; clearing bulkText first means a reopened dialog starts empty.
 */
@Composable
private fun bulkConfirmButton(bulkText: MutableState<String>, bulkDialog: MutableState<Boolean>) {
    // Clears the bulk input and closes the dialog
    TextButton(onClick = {
        bulkText.value = ""
        bulkDialog.value = false
    }) { Text(Strings.Ok) }
}

/** Textfeld + Dropdown mit den gängigen Einheiten. */
@Composable
private fun UnitField(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var open by remember { mutableStateOf(false) }
    // The menu is placed relative to this Box, so it opens under the field.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The field stays freely editable, so units not in commonUnits can still be typed by hand.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Einheit") },
            trailingIcon = {
                IconButton(onClick = { open = true }) {
                    Icon(Icons.Default.ArrowDropDown, contentDescription = "Einheit wählen")
                }
            },
            singleLine = true,
        )
        // Dismissing without a pick only closes the menu; the current value is kept.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The blank entry is the only menu choice that clears the unit; it passes an empty
            // string instead of leaving the field untouched.
            DropdownMenuItem(text = { Text(Strings.Blank) }, onClick = { onChange(""); open = false })
            commonUnits.forEach { unit ->
                DropdownMenuItem(text = { Text(unit) }, onClick = { onChange(unit); open = false })
            }
        }
    }
}

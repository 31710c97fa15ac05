package de.evnotix.rezeptapp

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun NameField(name: MutableState<String>) {
    OutlinedTextField(name.value, { name.value = it }, label = { Text("Name *") }, singleLine = true)
}

@Composable
fun AddCategoryButton(vm: RecipeViewModel, name: MutableState<String>, category: MutableState<String>, newCatDialog: MutableState<Boolean>) {
    // The name is trimmed first. Blank input closes the dialog without adding a category or
    // changing the current selection.
    TextButton(onClick = {
        val t = name.value.trim()
        if (t.isNotBlank()) { category.value = t; vm.addCategory(t) }
        newCatDialog.value = false
    }) { Text("OK") }
}

@Composable
fun NewCategoryButton(newCatDialog: MutableState<Boolean>) {
    // Cancelling only closes the dialog and leaves the typed name in place.
    TextButton(onClick = { newCatDialog.value = false }) { Text("Abbrechen") }
}

fun closeBulkDialog(bulkDialog: MutableState<Boolean>) {
    bulkDialog.value = false
}

@Composable
fun BulkInputSection(speech: ManagedActivityResultLauncher<Intent, ActivityResult>, context: Context, bulkText: MutableState<String>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Eine Zutat pro Zeile, z. B. „200 g Mehl“ oder „2 EL Öl“. Du kannst den Text hier noch korrigieren oder weitere Zutaten diktieren. Beim Sprechen: erst Menge, dann Einheit, dann Zutat.",
            style = MaterialTheme.typography.bodySmall
        )
        OutlinedTextField(bulkText.value, { bulkText.value = it }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), minLines = 6)
        TextButton(onClick = { startSpeech(speech, context) }) { Text("Zutaten diktieren") }
    }
}

@Composable
fun BulkApplyButton(ings: SnapshotStateList<IngEdit>, bulkText: MutableState<String>, bulkDialog: MutableState<Boolean>) {
    // Blank lines are skipped. If nothing remains, the list is left untouched, but the text is
    // still cleared and the dialog closed, so blank input is simply discarded.
    TextButton(onClick = {
        val lines = bulkText.value.lines().filter { it.isNotBlank() }
        val parsed = lines.map { Amounts.parseLine(it) }
        if (parsed.isNotEmpty()) {
            // Drop the single empty placeholder row before adding parsed ingredients
            if (ings.size == 1 && ings[0].name.isBlank() && ings[0].amount.isBlank()) ings.clear()
            // Parsed rows are appended after any existing rows in line order, with the amount
            // re-rendered through Amounts.format rather than kept as typed.
            parsed.forEach { ings.add(IngEdit(Amounts.format(it.amount), it.unit, it.name)) }
        }
        bulkText.value = ""
        bulkDialog.value = false
    }) { Text("Zur Liste hinzufügen") }
}

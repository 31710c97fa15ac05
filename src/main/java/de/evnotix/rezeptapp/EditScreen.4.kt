package de.evnotix.rezeptapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

fun editScreenLambda134Lambda133Lambda71Lambda70(title : MutableState<String>, it : String) {
    editScreenLambda4(title, it)
}

fun editScreenLambda134Lambda133Lambda77Lambda73Lambda72(picker : ManagedActivityResultLauncher<PickVisualMediaRequest,Uri?>) {
    // ImageOnly restricts the picker to images. The launcher's result type is Uri? because
    // cancelling yields no Uri.
    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

@Composable
fun RowScope.editScreenLambda134Lambda133Lambda77Lambda74(image : MutableState<String?>) {
    androidx.compose.material3.Text(text = if ((editScreenLambda24(image) == null)) "Foto wählen" else "Foto ändern")
}

fun editScreenLambda134Lambda133Lambda77Lambda76Lambda75(image : MutableState<String?>) {
    editScreenLambda25(image, null)
}

fun editScreenLambda134Lambda133Lambda92Lambda79Lambda78(catMenu : MutableState<Boolean>) {
    editScreenLambda41(catMenu, true)
}

@Composable
fun RowScope.editScreenLambda134Lambda133Lambda92Lambda80(category : MutableState<String>) {
    androidx.compose.material3.Text(text = if ((editScreenLambda6(category).isBlank())) "Kategorie wählen" else "Kategorie: " + editScreenLambda6(category))
}

fun editScreenLambda134Lambda133Lambda92Lambda82Lambda81(catMenu : MutableState<Boolean>) {
    editScreenLambda41(catMenu, false)
}

@Composable
fun ColumnScope.editScreenLambda134Lambda133Lambda92Lambda91(vm : RecipeViewModel,category : MutableState<String>,catMenu : MutableState<Boolean>,newCatDialog : MutableState<Boolean>) {
    DropdownMenuItem(onClick = remember {
        {
            editScreenLambda7(category, "")
            editScreenLambda41(catMenu, false)
        }
    }, text = ComposableSingletonsEditScreenKt.lambda64329836App, modifier = Modifier)
    for (cat in vm.categories) {
        // The handler is keyed on `cat` so that each item's remembered click action sets its own
        // category.
        androidx.compose.material3.DropdownMenuItem(onClick = remember(cat) {
            {
                editScreenLambda7(category, cat)
                editScreenLambda41(catMenu, false)
            }
        }, text = @Composable() {
            androidx.compose.material3.Text(text = cat)
        }, modifier = Modifier)
    }
    androidx.compose.material3.DropdownMenuItem(text = ComposableSingletonsEditScreenKt.lambda1618333611App, onClick = remember {
        {
            // The menu is closed before the dialog opens, so both are never shown together.
            editScreenLambda41(catMenu, false)
            editScreenLambda44(newCatDialog, true)
        }
    }, modifier = Modifier)
}

fun editScreenLambda134Lambda133Lambda101Lambda94Lambda93(servings : MutableState<String>,it : String) {
    // Any character that is not a digit is dropped, so a minus sign or decimal separator never
    // gets in. Pasting "1,5" leaves "15", and clearing the field leaves "".
    editScreenLambda10(servings, it.filter { it.isDigit() })
}

fun editScreenLambda134Lambda133Lambda101Lambda97Lambda96(prep : MutableState<String>,it : String) {
    editScreenLambda13(prep, it.filter { it.isDigit() })
}

fun editScreenLambda134Lambda133Lambda101Lambda100Lambda99(cook : MutableState<String>,it : String) {
    editScreenLambda16(cook, it.filter { it.isDigit() })
}

fun editScreenLambda134Lambda133Lambda106Lambda105Lambda103Lambda102(i : Int,difficulty : MutableState<Int>) {
    editScreenLambda19(difficulty, i)
}

@Composable
fun editScreenLambda134Lambda133Lambda106Lambda105Lambda104(l : String) {
    androidx.compose.material3.Text(text = l)
}

fun editScreenLambda134Lambda133Lambda108Lambda107(rating : MutableState<Int>,it : Int) {
    editScreenLambda22(rating, it)
}

fun editScreenLambda134Lambda133Lambda119Lambda118Lambda115Lambda110Lambda109(ings : SnapshotStateList<IngEdit>,i : Int,e : IngEdit,it : String) {
    // A new copy is stored at i so the snapshot list records a change. Because `e` is the row as
    // it was captured, its other fields are carried over unchanged.
    ings.set(i, e.copy(amount = it))
}

fun editScreenLambda134Lambda133Lambda119Lambda118Lambda115Lambda112Lambda111(ings : SnapshotStateList<IngEdit>,i : Int,e : IngEdit,it : String) {
    ings.set(i, e.copy(unit = it))
}

fun editScreenLambda134Lambda133Lambda119Lambda118Lambda115Lambda114Lambda113(ings : SnapshotStateList<IngEdit>,i : Int) {
    // The last remaining row is cleared instead of removed.
    if ((ings.size > 1)) {
        ings.removeAt(i)
    } else {
        // Since removal only happens above size one, this path never leaves the list empty.
        ings.set(i, IngEdit("", "", ""))
    }
}

fun editScreenLambda134Lambda133Lambda119Lambda118Lambda117Lambda116(ings : SnapshotStateList<IngEdit>,i : Int,e : IngEdit,it : String) {
    ings.set(i, e.copy(name = it))
}

fun editScreenLambda134Lambda133Lambda124Lambda121Lambda120(ings : SnapshotStateList<IngEdit>) {
    ings.add(IngEdit("", "", ""))
}

fun editScreenLambda134Lambda133Lambda124Lambda123Lambda122(speech : ManagedActivityResultLauncher<Intent,ActivityResult>,context : Context) {
    editScreenStartSpeech(speech, context)
}

fun editScreenLambda134Lambda133Lambda126Lambda125(bulkDialog : MutableState<Boolean>) {
    editScreenLambda47(bulkDialog, true)
}

fun editScreenLambda134Lambda133Lambda128Lambda127(instructions : MutableState<String>,it : String) {
    editScreenLambda28(instructions, it)
}

fun editScreenLambda134Lambda133Lambda130Lambda129(notes : MutableState<String>,it : String) {
    editScreenLambda31(notes, it)
}

fun editScreenLambda134Lambda133Lambda132Lambda131(source : MutableState<String>,it : String) {
    editScreenLambda34(source, it)
}

private fun editScreenLambda136(name : MutableState<String>) : String {
    return name.value
}

private fun editScreenLambda137(name : MutableState<String>,value : String) {
    name.value = value
}

fun editScreenLambda139Lambda138(newCatDialog : MutableState<Boolean>) {
    editScreenLambda44(newCatDialog, false)
}

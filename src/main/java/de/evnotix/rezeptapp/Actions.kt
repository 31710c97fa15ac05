package de.evnotix.rezeptapp

/**
 * Bündelt die Aktionen für PDF-Ausgabe, Teilen und Sicherung, die die Oberfläche
 * nur durchreicht.
 */
class Actions(
    val savePdf: (List<Pair<Recipe, Double>>, name: String) -> Unit,
    val sharePdf: (List<Pair<Recipe, Double>>, name: String) -> Unit,
    val printPdf: (List<Pair<Recipe, Double>>, name: String) -> Unit,
    val shareText: (title: String, text: String) -> Unit,
    val exportBackup: () -> Unit,
    val importBackup: (overwrite: Boolean) -> Unit,
    val exportMerged: () -> Unit,
)

package de.evnotix.rezeptapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.util.UUID

/** Rezeptfotos als Dateien im App-eigenen Speicher; ein Rezept merkt sich nur den Dateinamen. */
object ImageStore {

    fun dir(context: Context): File = File(context.filesDir, "images").apply { mkdirs() }

    /** The name is used as it is, so Backup can check where it points. */
    fun file(context: Context, name: String): File = File(dir(context), name)

    private fun newName() = "${UUID.randomUUID()}.jpg"

    /** Copies a picked photo into the folder; null when it cannot be read or is no image. */
    fun importFromUri(context: Context, uri: Uri): String? = try {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }?.let { importFromBytes(context, it) }
    } catch (_: Exception) { null }

    fun importFromBytes(context: Context, bytes: ByteArray): String? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val name = newName()
        file(context, name).writeBytes(bytes)
        return name
    }

    /** Decodes the photo, halved until neither side is more than twice [maxPx]; null if missing or unreadable. */
    fun load(context: Context, name: String, maxPx: Int): Bitmap? {
        val f = file(context, name)
        if (!f.isFile) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2 * maxPx) sample *= 2
        return BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    fun copy(context: Context, name: String): String? {
        val src = file(context, name)
        if (!src.isFile) return null
        val copy = newName()
        src.copyTo(file(context, copy))
        return copy
    }

    fun delete(context: Context, name: String) {
        file(context, name).delete()
    }
}

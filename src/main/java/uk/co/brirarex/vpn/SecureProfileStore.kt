/*
 * Keeps one text under a given name in noBackupFilesDir through AtomicFile, so a read sees either
 * the old text or the new text, never a partial write.
 */
package uk.co.brirarex.vpn

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException

/**
 * One text per name in the app's private storage that backups leave out, written atomically.
 */
class SecureProfileStore(context: Context, name: String = "profile") {
    private val file = AtomicFile(File(context.noBackupFilesDir, name))

    /**
     * Returns null when nothing has been written yet or the file was deleted.
     */
    fun read(): String? = try {
        file.readFully().decodeToString()
    } catch (_: FileNotFoundException) {
        null
    }

    fun write(text: String) {
        val stream = file.startWrite()
        try {
            stream.write(text.encodeToByteArray())
            file.finishWrite(stream)
        } catch (e: Exception) {
            // failWrite discards the partial file and keeps the previous text; the exception is
            // then rethrown.
            file.failWrite(stream)
            throw e
        }
    }

    fun delete() = file.delete()
}

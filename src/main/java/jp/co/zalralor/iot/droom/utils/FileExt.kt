/*
 * Extends File with recursive deletion and zip extraction. unzip maps each entry to an output path
 * under the target folder, drops entries that resolve outside it, creates parent directories, and
 * then streams out only the non-directory entries.
 */
package jp.co.zalralor.iot.droom.utils

import java.io.File
import java.util.zip.ZipFile

fun File.deleteDirectory() {
    if (isDirectory) {
        list()?.let { list ->
            list.forEach { child ->
                File(this, child).deleteRecursively()
            }
        }
    }
    // Runs for plain files too, and for a directory only after its children are removed.
    delete()
}

fun File.unzip(outputFolder: File? = null) {
    // The default target is a sibling folder named after the archive, so /a/b.zip extracts into
    // /a/b.
    val rootFolder = outputFolder ?: File("${parentFile?.absolutePath}${File.separator}${nameWithoutExtension}")
    if (!rootFolder.exists()) rootFolder.mkdirs()

    ZipFile(this@unzip).use { zip ->
        zip.entries().asSequence()
            .map { ZipEntryOutput(it, File(rootFolder.absolutePath + File.separator + it.name)) }
            // Skip entries that would resolve outside the target folder
            .filter { it.output.canonicalPath.startsWith(rootFolder.canonicalPath + File.separator) }
            .map {
                it.output.parentFile?.apply{ if (!exists()) mkdirs() }
                it
            }
            .filter { !it.entry.isDirectory }
            .forEach { (entry, output) ->
                zip.getInputStream(entry).use { input ->
                    output.outputStream().use { input.copyTo(it) } } }
    }
}

/*
 * Pairs a zip entry with its extraction target, destructured in unzip's copy loop.
 */
package jp.co.zalralor.iot.droom.utils

import java.io.File
import java.util.zip.ZipEntry

data class ZipEntryOutput(val entry: ZipEntry, val output: File)

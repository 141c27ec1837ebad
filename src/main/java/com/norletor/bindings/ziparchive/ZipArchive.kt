/*
 * Wraps a native zip archive handle, opened from a path on construction, and routes extract,
 * insert, remove and list operations through it. A zero handle marks both a failed open and a
 * closed archive; each operation throws once closed, close is idempotent, and finalization closes
 * an archive never closed explicitly.
 */
package com.norletor.bindings.ziparchive

class ZipArchive @Throws(IllegalArgumentException::class) constructor(path: String) : AutoCloseable {

    private var handle: Long = createArchive(path)
    init {
        if (handle == 0L) {
            throw IllegalArgumentException("Unable to create archive: $path")
        }
    }

    private external fun createArchive(path: String): Long
    private external fun close(handle: Long)
    private external fun extractFile(handle: Long, entryName: String, destDirPath: String, destName: String)
    private external fun insertFile(handle: Long, entryName: String, filePath: String)
    private external fun removeFile(handle: Long, entryName: String)
    private external fun listEntries(handle: Long): String

    @Throws(IllegalStateException::class)
    private fun getRequiredHandle(): Long {
        if (handle == 0L) {
            throw IllegalStateException("ZipArchive is closed")
        }
        return handle
    }

    @Throws(IllegalStateException::class)
    fun extractFile(entryName: String, destPath: String) {
        val lastSlash = destPath.lastIndexOf('/')
        // Splits the destination at its last slash, e.g. "out/a.txt" gives directory "out" and
        // name "a.txt"; with no slash the current directory "." is used.
        val destDirPath = if (lastSlash < 0) "." else destPath.substring(0, lastSlash)
        val destName = if (lastSlash < 0) destPath else destPath.substring(lastSlash + 1)
        extractFile(getRequiredHandle(), entryName, destDirPath, destName)
    }

    @Throws(IllegalStateException::class)
    fun insertFile(entryName: String, sourcePath: String) {
        insertFile(getRequiredHandle(), entryName, sourcePath)
    }

    @Throws(IllegalStateException::class)
    fun removeFile(entryName: String) {
        removeFile(getRequiredHandle(), entryName)
    }

    @Throws(IllegalStateException::class)
    fun listEntries(): List<String> {
        // Entries arrive newline-separated; trailing empty strings are dropped so a trailing
        // newline or an empty archive adds no blank entry.
        return listOf(*listEntries(getRequiredHandle()).split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
    }

    override fun close() {
        if (handle == 0L) return
        close(handle)
        handle = 0L
    }

    @Suppress("Deprecation", "ProtectedInFinal")    // Deprecation: finalize overrides deprecated finalize in Object
    protected fun finalize() {
        close()
    }
}

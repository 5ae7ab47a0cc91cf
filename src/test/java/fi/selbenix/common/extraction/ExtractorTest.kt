/*
 * Checks that Unzip and Untar write archive entries under the target folder and refuse any entry
 * whose path would land outside it. The helpers build archives in memory, and each entry's content
 * is its own name, so reading a file back checks both where it landed and what was written. Every
 * extraction goes into out/ under a temporary folder. Afterwards the folder root and the sibling
 * out2/ are inspected to prove that nothing escaped.
 */
package fi.selbenix.common.extraction

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.junit.rules.TemporaryFolder

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExtractorTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Each name becomes an entry whose body is the name's bytes. The ZipOutputStream is closed
     * inside also, before toByteArray runs, so the returned bytes are a complete archive.
     */
    private fun zip(vararg names: String) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            names.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(it.toByteArray()); zip.closeEntry() }
        }
    }.toByteArray()

    private fun tar(vararg names: String) = ByteArrayOutputStream().also { bytes ->
        TarArchiveOutputStream(bytes).use { tar ->
            names.forEach {
                val entry = TarArchiveEntry(it)
                // TarArchiveEntry treats a name ending in "/" as a directory, which gets neither a
                // size nor a body. The size must be set before putArchiveEntry, because the tar
                // header records it.
                if (!entry.isDirectory) entry.size = it.length.toLong()
                tar.putArchiveEntry(entry)
                if (!entry.isDirectory) tar.write(it.toByteArray())
                tar.closeArchiveEntry()
            }
        }
    }.toByteArray()

    /** Extracts into out/, which has a sibling out2/, and returns whether it succeeded. */
    private fun extract(extractor: Extractor, archive: ByteArray): Boolean =
        extractor.extract(archive.inputStream(), File(folder.root, "out"))

    @Test
    fun extractsInsideTheTargetAndRefusesPathsOutsideIt() {
        assertTrue(extract(Unzip(), zip("a/b.txt", "c.txt")))
        assertEquals("a/b.txt", File(folder.root, "out/a/b.txt").readText())
        assertTrue(extract(Untar(), tar("t/d.txt")))
        assertEquals("t/d.txt", File(folder.root, "out/t/d.txt").readText())

        // ok.txt comes before the bad entry, so the call must report failure even after a good
        // entry has been written.
        assertFalse(extract(Unzip(), zip("ok.txt", "../evil.txt")))
        assertFalse(extract(Untar(), tar("../evil.txt")))
        // out2 shares the prefix "out" with the target, so a check that only compares path strings
        // by prefix would let this entry through.
        assertFalse(extract(Unzip(), zip("../out2/evil.txt")))
        // The trailing slash makes this a directory entry, and its ".." steps climb out only after
        // first descending into a/.
        assertFalse(extract(Untar(), tar("a/../../out2/")))
        assertFalse(File(folder.root, "evil.txt").exists())
        assertFalse(File(folder.root, "out2").exists())
    }

    @Test
    fun extractsAFileWithAOneCharacterName() {
        assertTrue(extract(Unzip(), zip("a")))
        assertEquals("a", File(folder.root, "out/a").readText())
    }
}

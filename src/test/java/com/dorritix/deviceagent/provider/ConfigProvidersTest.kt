package com.dorritix.deviceagent.provider

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
class ConfigProvidersTest {

    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver
    private val configs = "content://com.dorritix.deviceagent.provider.ConfigurationProvider"
    private val wearMl = "content://com.dorritix.deviceagent.provider.globalwearml"

    private fun rows(uri: String, selection: String? = null, args: Array<String>? = null) =
        resolver.query(Uri.parse(uri), null, selection, args, null)!!.use { cursor ->
            generateSequence { if (cursor.moveToNext()) (0 until cursor.columnCount).map { if (cursor.getType(it) == Cursor.FIELD_TYPE_BLOB) String(cursor.getBlob(it)) else cursor.getString(it) } else null }.toList()
        }

    @Test
    fun configurationIsInsertedQueriedAndRemoved() {
        val camera = "$configs/com.dorritix.camera/config"
        val values = ContentValues().apply {
            put("settings.json", """{"zoom":2}""".toByteArray())
            put("notes.txt", "hello".toByteArray())
            put("image.png", byteArrayOf(1, 2))
        }
        assertEquals("file", resolver.insert(Uri.parse(camera), values)!!.scheme)

        assertEquals(listOf(listOf("""{"zoom":2}""", "settings.json")), rows(camera, args = arrayOf("settings.json", "missing.json")))
        assertEquals(emptyList<List<String>>(), rows("$configs/unknown/path", args = arrayOf("settings.json")))
        // A fragment naming a missing file adds no row to the files that were found.
        assertEquals(listOf(listOf("""{"zoom":2}""", "settings.json")), rows("$camera#missing.json", args = arrayOf("settings.json")))

        assertEquals(0, resolver.delete(Uri.parse(camera), "other", null))
        assertEquals(2, resolver.delete(Uri.parse(camera), "com.dorritix.deviceagent.REMOVE_CONFIGS", null))
        assertEquals(emptyList<List<String>>(), rows(camera, args = arrayOf("settings.json")))
    }

    @Test
    fun configurationOutsideItsFolderIsNotWritten() {
        val values = ContentValues().apply { put("../../../../../escape.json", "x".toByteArray()) }
        assertEquals(Uri.EMPTY, resolver.insert(Uri.parse("$configs/com.dorritix.camera/config"), values))
    }

    @Test
    fun wearMlScriptsAreInsertedListedAndOpened() {
        val values = ContentValues().apply {
            put("open_menu.xml", "<Command>open menu</Command>".toByteArray())
            put("close.xml", "<Command>close</Command>".toByteArray())
        }
        assertEquals("file", resolver.insert(Uri.parse("$wearMl/com.example.app"), values)!!.scheme)

        val listed = rows("$wearMl/global_wearml/", selection = "com.example.app")
        assertEquals(setOf(listOf("com.example.app", "open_menu"), listOf("com.example.app", "close")), listed.toSet())
        assertEquals(emptyList<List<String>>(), rows("$wearMl/global_wearml/", selection = "com.unknown"))

        val script = resolver.openInputStream(Uri.parse("$wearMl/global_wearml/com.example.app/open_menu"))!!.use { String(it.readBytes()) }
        assertEquals("<Command>open menu</Command>", script)

        // Scripts inserted again for the package replace the earlier ones.
        resolver.insert(Uri.parse("$wearMl/com.example.app"), ContentValues().apply { put("close.xml", "<Command>close</Command>".toByteArray()) })
        assertEquals(listOf(listOf("com.example.app", "close")), rows("$wearMl/global_wearml/", selection = "com.example.app"))

        assertEquals(Uri.EMPTY, resolver.insert(Uri.parse("$wearMl/../../escape"), values))
        assertThrows(FileNotFoundException::class.java) {
            resolver.openInputStream(Uri.parse("$wearMl/global_wearml/../escape"))
        }
    }
}

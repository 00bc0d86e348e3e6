/*
 * A content provider that keeps XML scripts in one directory per package on shared storage. insert
 * replaces a package directory with the files given in ContentValues, query lists a package's
 * script ids, and openFile hands out one script read-only. Every path built from caller input is
 * checked with isInside against its base directory before it is used. onCreate has to run before
 * query, because it fills the UriMatcher that query consults.
 */
package com.dorritix.deviceagent.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.File
import java.io.FileNotFoundException

class GlobalWearMlProvider : ContentProvider() {

    companion object{

        const val TAG = "GlobalWearMlProvider"

        /**
         * The ordinal doubles as the UriMatcher code, and query compares the match result against
         * GLOBAL_WEARML.ordinal.
         */
        private enum class ConfigUri(val path: String) {
            GLOBAL_WEARML("/${GlobalWearMlProvider.GLOBAL_WEARML}/"),
        }

        private const val AUTHORITY = "com.dorritix.deviceagent.provider.globalwearml"

        private const val WEARML_EXTENSION = ".xml"
        private const val FIELD_PACKAGE = "package"
        private const val FIELD_ID = "id"

        private const val GLOBAL_WEARML = "global_wearml"
        private const val GLOBAL_WEARML_PATH = "storage/self/primary/dorritix/com.dorritix.wearhf/$GLOBAL_WEARML"
        private const val APP_SPECIFIC_WEAR_ML_PATH = "storage/self/primary/.wearml"
        private const val WEAR_ML_SPECIFIC_APK = "zoom"

        private const val MIME_TYPE = "application/xml"

    }

    private lateinit var configUriMatcher: UriMatcher

    override fun onCreate(): Boolean {
        // Init URI matcher
        configUriMatcher = UriMatcher(UriMatcher.NO_MATCH)
        ConfigUri.values().forEach {
            configUriMatcher.addURI(AUTHORITY, it.path, it.ordinal)
        }

        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {

        // Unmatched URIs and a null selection both give an empty one-column cursor, never null.
        if (configUriMatcher.match(uri) == ConfigUri.GLOBAL_WEARML.ordinal) {
            return if (selection != null) {
                loadGlobalWearMlScripts(selection)
            } else {
                MatrixCursor(arrayOf(""), 0)
            }
        } else {
            return MatrixCursor(arrayOf(""), 0)
        }
    }

    override fun getType(uri: Uri) = MIME_TYPE

    override fun insert(uri: Uri, values: ContentValues?) : Uri {
        Log.d(TAG, "insert(): Inserting WearML Script")

        uri.encodedPath ?.let {
            // For example, the encoded path "/com.example.app" resolves to
            // GLOBAL_WEARML_PATH/com.example.app.
            val parentDirectory = buildFilePath(it)
            // Canonical paths resolve ".." segments, so an escaping path fails here. A path that
            // resolves to the base itself, such as "/", also fails, because isInside requires
            // something after the separator.
            if (!isInside(baseDirectory(it), parentDirectory)) {
                Log.w(TAG, "insert(): Path outside of the WearML directory: $it")
                return Uri.EMPTY
            }
            // The existing directory goes with the scripts in it, so only the new ones are kept.
            if(parentDirectory.exists()) parentDirectory.deleteRecursively()
            parentDirectory.mkdirs()

            values?.let {values ->
                values.keySet().forEach {
                    // Each key is used as a file name relative to the package directory.
                    val scriptFile = File(parentDirectory, it)
                    if (!isInside(parentDirectory, scriptFile)) {
                        Log.w(TAG, "Skipping WearML Script outside of the package directory: $it")
                        return@forEach
                    }
                    Log.d(TAG, "Writing $it WearML Script.")
                    // If a value is not a byte array, getAsByteArray returns null and the !!
                    // throws.
                    scriptFile.writeBytes(values.getAsByteArray(it)!!)

                }
            }
            return Uri.fromFile(parentDirectory)
        }
        // Reached only when the URI has no encoded path.
        return Uri.EMPTY
    }


    /**
     * this method is used to built the folder path based on the path that is being stored.
     * If the path contains the string "zoom" we are storing the data in the app specific directory.
     *
     */
    private fun buildFilePath(path : String) : File {
        // The substring may occur anywhere in the path, including inside a package name, and that
        // is enough to select the app-specific root.
        return if (path.contains(WEAR_ML_SPECIFIC_APK)) {
            File(APP_SPECIFIC_WEAR_ML_PATH, path)
        } else {
            File(GLOBAL_WEARML_PATH, path)
        }
    }

    /**
     * This uses the same substring test as buildFilePath, so insert checks each path against the
     * root it was actually built under.
     */
    private fun baseDirectory(path : String) : File {
        return if (path.contains(WEAR_ML_SPECIFIC_APK)) {
            File(APP_SPECIFIC_WEAR_ML_PATH)
        } else {
            File(GLOBAL_WEARML_PATH)
        }
    }

    /**
     * Appending the separator stops a sibling such as ".../global_wearml2" from passing as a
     * prefix match of ".../global_wearml".
     */
    private fun isInside(base : File, file : File) : Boolean {
        val basePath = base.canonicalPath
        return file.canonicalPath.startsWith(basePath + File.separator)
    }

    /**
     * Both delete and update report zero affected rows.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        Log.e(TAG, "delete(): Not implemented")
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        Log.e(TAG, "update(): Not implemented")
        return 0
    }

    /**
     * This function will open a given file specified by the package name and ID.
     *
     * The URI should have the following format:
     * content://<authority>/global_wearml/<package_name>/<id>
     *
     * @param uri The URI of the file to be opened
     * @param mode The requested access mode; a matching file is always opened read-only
     * @return A read-only ParcelFileDescriptor for the file
     * @throws FileNotFoundException if the file does not exist
     */
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val segments = uri.pathSegments
        return if (segments.size == 3 && segments[0] == GLOBAL_WEARML) {
            val packageName = segments[1]
            val wearmlFileName = segments[2]
            val packageDirectory = File(GLOBAL_WEARML_PATH, packageName)
            val xmlFile = File(packageDirectory, "${wearmlFileName}${WEARML_EXTENSION}")
            if (!isInside(File(GLOBAL_WEARML_PATH), xmlFile)) {
                throw FileNotFoundException(uri.toString())
            }
            ParcelFileDescriptor.open(xmlFile, ParcelFileDescriptor.MODE_READ_ONLY)
        } else {
            // The ContentProvider default throws FileNotFoundException.
            super.openFile(uri, mode)
        }
    }

    /**
     * The query selection string is taken as the package directory name.
     */
    private fun loadGlobalWearMlScripts(packageName: String) : MatrixCursor {
        File(GLOBAL_WEARML_PATH, packageName).takeIf {
            it.exists() && isInside(File(GLOBAL_WEARML_PATH), it)
        }?.let {
            // walk recurses, so scripts in subdirectories are listed too, each as its own row.
            val wearMlScripts = File(GLOBAL_WEARML_PATH, packageName).walk().filter {
                it.path.endsWith(WEARML_EXTENSION)
            }.toList()

            // The columns are package then id, where id is the file name without ".xml", the same
            // form that openFile expects.
            val cursor = MatrixCursor(arrayOf(FIELD_PACKAGE, FIELD_ID), wearMlScripts.size)
            wearMlScripts.forEach { wearMl ->
                cursor.addRow(arrayOf(packageName, wearMl.nameWithoutExtension) )
            }
            return cursor
        }

        // A directory that is missing or lies outside the root yields an empty one-column cursor.
        return MatrixCursor(arrayOf(""), 0)
    }

}

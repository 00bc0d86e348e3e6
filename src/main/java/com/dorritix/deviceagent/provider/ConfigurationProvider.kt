/*
 * Serves per-app configuration files from a shared storage folder through a ContentProvider:
 * queries read the named files into a cursor, inserts write byte values as files, and a delete
 * with one specific selection clears json and txt files. For three of the URIs, a query also
 * starts a FileObserver on the folder and the requested files, plus a ContentObserver on the same
 * path with a "stop" fragment. File events are gathered in a shared list. EMIT_COUNTDOWN_FUTURE
 * after the last event, a change notification goes out for each gathered path on that stop URI.
 * That notification reaches the ContentObserver, which stops both observers for the path, so
 * watching resumes only when that URI is queried again.
 */
package com.dorritix.deviceagent.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.ContentObserver
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dorritix.deviceagent.utils.MacAddressUtils
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConfigurationProvider : ContentProvider() {

    /**
     * Companion state is shared by every instance of the provider in the process, so the
     * pending-emit list and the debounce job are not per instance.
     */
    companion object {
        private const val AUTHORITY =
            "com.dorritix.deviceagent.provider.ConfigurationProvider"
        /**
         * Filled first with the URI path and then with a requested file name, giving the file that
         * a query reads.
         */
        private const val CONFIG_PATH = "storage/self/primary/dorritix/%s/%s"
        private const val MIME_TYPE = "application/json"
        private const val CONFIG_TEXT_EXT = "txt"
        private const val CONFIG_JSON_EXT = "json"

        private const val CONFIG_DIRECTORY = "storage/self/primary/dorritix"
        private const val CONFIG_FOLDER = "storage/self/primary/dorritix/%s"

        private const val STOP_OBSERVING = "stop"

        private const val HONEYWELL_BACKGROUND =
            "/system/etc/wearhf/branding/hw/homescreen_background.json"

        private const val HONEYWELL_CONFIG = "honeywell_config"

        /**
         * Debounce window in milliseconds: an emit runs this long after the last file event.
         */
        private const val EMIT_COUNTDOWN_FUTURE = 300L

        private const val INIT_EVENT_COUNT = 3

        private const val WEAR_HF_CONFIG = "com.dorritix.wearhf"
        private const val WEAR_ML_UNREGISTERED_DEVICE =
            "com.dorritix.deviceagent.REMOVE_CONFIGS"

        /**
         * Paths waiting to be announced; guarded by synchronizing on the list itself and drained
         * by emitChanges.
         */
        private val LISTOFEMITS = MutableList(INIT_EVENT_COUNT) { "" }

        /**
         * The one pending or running emit coroutine; every new file event replaces it.
         */
        private var EMIT_CHANGES_JOB: Job? = null

        const val TAG = "ConfigurationProvider"

        /**
         * Ordinals of CONFIGURATION and FILE_NAME are used as indexes into each row array, so
         * their order must stay 0 and 1.
         */
        private enum class Column(val value: String) {
            CONFIGURATION("configuration"),
            FILE_NAME("file_name"),
            MAC_ADDRESS("mac_address")
        }

        /**
         * Each path is both a matcher pattern and, in removeAllConfigs, a folder under
         * CONFIG_DIRECTORY; the ordinal is the match code.
         */
        private enum class ConfigUri(val path: String) {
            LAUNCHER("/com.dorritix.launcher/config"),
            CAMERA("/com.dorritix.camera/config"),
            CONTROL_PANEL("/com.dorritix.controlpanel/config"),
            LANGUAGE_SELECTOR("/com.dorritix.languageselector/config"),
            TAGGING_SERVICE("/com.dorritix.tags"),
            WEB_LAUNCHER("/com.dorritix.weblauncher/config"),
            WEAR_HF("/com.dorritix.wearhf/config"),
            ABOUT_DEVICE("/com.about.dorritix.aboutdevice")
        }
    }

    private lateinit var configUriMatcher: UriMatcher

    // FileObserver Hashmap
    private val fileObserverMap = HashMap<String, FileObserver>()

    // Content Observer Hashmap
    private var liveUpdateObserverMap = HashMap<String, ContentObserver>()

    override fun onCreate(): Boolean {
        configUriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        // Match codes are the enum ordinals, which query compares against.
        for (path in ConfigUri.values()) {
            configUriMatcher.addURI(AUTHORITY, path.path, path.ordinal)
        }

        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {

        val matchedUri = configUriMatcher.match(uri)

        return when (matchedUri) {

            // These three also get live-update watching. The content observer is set up first
            // because, for the wear config, it creates the folder that the file observer then
            // watches.
            ConfigUri.LAUNCHER.ordinal,
            ConfigUri.WEB_LAUNCHER.ordinal,
            ConfigUri.WEAR_HF.ordinal -> {
                //Observers will contain any code that gets run when something changes
                // watch for changes to all files for the given config
                uri.path?.let {
                    // Keyed by URI path, so repeated queries on one path register a single
                    // observer until it is stopped.
                    if (!liveUpdateObserverMap.containsKey(it)) {
                        liveUpdateObserverMap[it] = startLiveUpdateObserver(it)
                    }
                }
                // watch for actual file creation and deletion
                startFileObserver(uri, selectionArgs)

                // read the actual data
                loadConfiguration(uri, selectionArgs)
            }

            ConfigUri.CAMERA.ordinal,
            ConfigUri.CONTROL_PANEL.ordinal,
            ConfigUri.LANGUAGE_SELECTOR.ordinal,
            ConfigUri.TAGGING_SERVICE.ordinal -> loadConfiguration(uri, selectionArgs)

            ConfigUri.ABOUT_DEVICE.ordinal -> factoryMacAddress()

            else -> MatrixCursor(arrayOf(""), 0)
        }
    }

    /**
     * Each key in values is a file name written under CONFIG_DIRECTORY plus the URI path, with the
     * value's bytes as content; the Uri of the last file written is returned, or Uri.EMPTY if none
     * was.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        var uriResolved: Uri? = null
        values?.apply {
            for (key in this.keySet()) {

                // A leading separator is stripped so the path resolves under CONFIG_DIRECTORY; for
                // example path /app/config and key a.json target
                // CONFIG_DIRECTORY/app/config/a.json.
                val relativeFilePath = uri.path?.run {
                    if (startsWith(File.separatorChar)) {
                        substring(1)
                    } else {
                        this
                    }
                } ?: ""

                // Keys or paths whose canonical form leaves CONFIG_DIRECTORY, such as ../x, are
                // skipped rather than written.
                if (!isInsideConfigDirectory(File(File(CONFIG_DIRECTORY, relativeFilePath), key))) {
                    continue
                }

                val necessaryDirectories = createNecessaryDirectories(relativeFilePath)
                val file = File(necessaryDirectories, key)
                // Any existing file is removed first so the new bytes replace it entirely.
                if (file.exists()) {
                    file.delete()
                }
                val byteArray = this.getAsByteArray(key)
                file.writeBytes(byteArray)
                uriResolved = Uri.fromFile(file)
            }
        }
        return uriResolved ?: Uri.EMPTY
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved before the check;
     * Path.startsWith matches whole name elements, not string prefixes.
     */
    private fun isInsideConfigDirectory(file: File): Boolean {
        val base = File(CONFIG_DIRECTORY).canonicalFile.toPath()
        return file.canonicalFile.toPath().startsWith(base)
    }

    private fun createNecessaryDirectories(directoriesInPath: String): File {
        val directory = File(CONFIG_DIRECTORY, directoriesInPath)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        return directory
    }

    /**
     * Only the unregister selection string triggers deletion; any other call deletes nothing and
     * returns 0.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        if (selection == WEAR_ML_UNREGISTERED_DEVICE) removeAllConfigs()
        else 0

    /**
     * Sums the files removed from every known config folder; folders that do not exist or cannot
     * be listed add 0.
     */
    private fun removeAllConfigs(): Int {
        var filesDeleted = 0

        for (path in ConfigUri.values()) {
            val dir = File(CONFIG_DIRECTORY, path.path)
            if (dir.exists()) {
                val files = dir.listFiles()
                files?.apply {
                    filesDeleted += deleteConfigs(files)
                }
            }
        }
        return filesDeleted
    }

    /**
     * Only .json and .txt files directly in the folder are counted and deleted; subfolders and
     * other files are left alone.
     */
    private fun deleteConfigs(list: Array<File>): Int {
        val removedConfigs = mutableListOf<String>()
        list.forEach {
            if (it.extension == CONFIG_JSON_EXT || it.extension == CONFIG_TEXT_EXT) {
                removedConfigs.add(it.path)
                it.delete()
            }
        }

        return removedConfigs.size
    }

    /**
     * The same type is reported for every URI.
     */
    override fun getType(uri: Uri): String? {
        return MIME_TYPE
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        // No Updates implemented
        return 0
    }

    /**
     * Builds one row per requested file name that was found, then possibly one for the fragment.
     * Example: args [a.json, b.txt] with only a.json present and fragment c.json present give rows
     * a.json and c.json. If nothing is found, the cursor has one blank column and no rows.
     */
    private fun loadConfiguration(uri: Uri, fileTypes: Array<out String>?): MatrixCursor {
        fun generateConfigurationValues(uri: Uri, fileTypes: Array<out String>?): ContentValues =
            getConfigBytes(uri, fileTypes)

        val configValues = generateConfigurationValues(uri, fileTypes)

        val cursor: MatrixCursor
        if (configValues.size() > 0) {
            // add it to the cursor
            cursor = MatrixCursor(arrayOf(Column.CONFIGURATION.value, Column.FILE_NAME.value), configValues.size())

            fileTypes?.forEach { fileType ->
                val values = arrayOfNulls<Any>(2)

                // Default for a found key whose stored value is null, as for the branding file
                // when it is absent.
                values[Column.CONFIGURATION.ordinal] = byteArrayOf()

                configValues.takeIf {
                    it.containsKey(fileType)
                }?.apply {
                    getAsByteArray(fileType)?.apply {
                        values[Column.CONFIGURATION.ordinal] = this
                    }

                    values[Column.FILE_NAME.ordinal] = fileType
                    cursor.addRow(values)
                }
            }

            uri.fragment?.apply fragment@{
                var updatedConfigValues: ContentValues? = configValues
                // A fragment already listed in the args was added by the loop above, so it is
                // skipped here to avoid a duplicate row.
                if (fileTypes?.contains(this) == true) {
                    updatedConfigValues = null
                }
                // A fragment naming a file that was not found adds no row.
                updatedConfigValues?.getAsByteArray(this@fragment)?.let { bytes ->
                    val values = arrayOfNulls<Any>(2)
                    values[Column.CONFIGURATION.ordinal] = bytes
                    values[Column.FILE_NAME.ordinal] = this@fragment
                    cursor.addRow(values)
                }
            }
        } else {
            cursor = MatrixCursor(arrayOf(""), 0)
        }

        return cursor
    }

    /**
     * Reads each non-blank arg as a file in the URI's config folder, plus the fragment's file if
     * not already read. Missing files are left out, except the branding key, which is stored as
     * null when its fixed file is absent. Any throwable is logged and an empty ContentValues
     * returned, dropping files already read.
     */
    private fun getConfigBytes(uri: Uri, args: Array<out String>?): ContentValues {
        return try {
            val values = ContentValues()

            args?.forEach {
                // make sure the value isn't empty
                if (it.isNotBlank()) {
                    if (it == HONEYWELL_CONFIG) {
                        val file = File(HONEYWELL_BACKGROUND)
                        values.put(it, if (file.exists()) Files.readAllBytes(file.toPath()) else null)
                    } else {
                        // make sure the file being read exists
                        val file = File(CONFIG_PATH.format(uri.path, it))

                        // The canonical containment check rejects names that step out of
                        // CONFIG_DIRECTORY.
                        if (isInsideConfigDirectory(file) && file.exists()) {
                            values.put(it, Files.readAllBytes(file.toPath()))
                        }
                    }
                }
            }

            uri.fragment?.apply {
                if (!values.containsKey(this)) {
                    val fragmentFile = File(CONFIG_PATH.format(uri.path, this))
                    if (isInsideConfigDirectory(fragmentFile) && fragmentFile.exists()) {
                        values.put(this, Files.readAllBytes(fragmentFile.toPath()))
                    }
                }
            }
            values
        } catch (throwable: Throwable) {
            reportException(throwable, uri)
            null
        } ?: ContentValues()
    }

    /**
     * Creates at most one FileObserver per URI path and starts it; if building it throws, the
     * error is logged and nothing is started.
     */
    private fun startFileObserver(
        uriToObserve: Uri,
        selectionArgs: Array<out String>?
    ) {

        try {
            uriToObserve.path?.apply {
                if (!fileObserverMap.containsKey(this)) {
                    val folderList =
                        createFileList(uriToObserve, selectionArgs)

                    // Watches the listed files and folders for creation, deletion and
                    // modification; this list-taking constructor needs API 29 or later.
                    val fileObserver: FileObserver =
                        object : FileObserver(
                            folderList,
                            FileObserver.CREATE or FileObserver.DELETE or FileObserver.MODIFY
                        ) {
                            // Events with no path are ignored; every other event feeds the shared
                            // debounce.
                            override fun onEvent(event: Int, path: String?) {
                                if (path != null) {
                                    aggregateEventsForSingleEmit(uriToObserve)
                                }
                            }
                        }
                    fileObserverMap[this] = fileObserver
                }
            }
        } catch (throwable: Throwable) {
            reportException(throwable, uriToObserve)
            return
        }

        // Runs on every query, including for an observer created earlier.
        uriToObserve.path?.apply {
            val fileObserver = fileObserverMap[this]
            fileObserver?.startWatching()
        }
    }

    /**
     * Lists what to watch: CONFIG_DIRECTORY, the folder for the URI path, and each requested file,
     * each only if it exists now, so files created later are seen only through their watched
     * parent folder.
     */
    private fun createFileList(
        uri: Uri,
        selectionArgs: Array<out String>?
    ): List<File> {

        val fileList = mutableListOf<File>()

        uri.path?.apply {
            val parentFile = File(CONFIG_DIRECTORY)

            if (parentFile.exists()) {
                fileList.add(parentFile)
            }

            val folder = File(CONFIG_FOLDER.format(this))
            if (folder.exists()) {
                fileList.add(folder)
            }

            selectionArgs?.forEach { selectionArg ->
                val file = File(CONFIG_PATH.format(uri.path, selectionArg))
                if (file.exists()) {
                    fileList.add(file)
                }
            }
        }

        return fileList
    }

    /**
     * Logs a warning naming the URI fragment, with the message chosen by exception type; the Log.w
     * result is returned.
     */
    private fun reportException(
        throwable: Throwable,
        uri: Uri
    ) =
        when (throwable) {
            is NoSuchFieldException ->
                Log.w(
                    TAG,
                    "Configuration File Not Found, loading default for:  ${uri.fragment}"
                )
            is SecurityException ->
                Log.w(TAG, "Security Error loading default file for:  ${uri.fragment}")
            else -> Log.w(TAG, "Error Loading Configuration File for:  ${uri.fragment}")
        }


    /**
     * Drains the pending paths under the lock and sends one change notification per distinct path,
     * on the same authority, path and stop fragment that startLiveUpdateObserver registers.
     * Cancelling during the delay leaves the list undrained, so its paths go to the next job.
     */
    private suspend fun emitChanges(observerUri: Uri) {
        // The list is taken after the delay, so events that arrive meanwhile share one emit.
        delay(EMIT_COUNTDOWN_FUTURE)
        val uriToEmit = synchronized(LISTOFEMITS) {
            ArrayList<String>(LISTOFEMITS).also { LISTOFEMITS.clear() }
        }

        uriToEmit.distinct().forEach {
            val uri = Uri.Builder().authority(AUTHORITY).path(it)
                .fragment(STOP_OBSERVING).build()

            context?.contentResolver?.notifyChange(uri, null)
        }
    }

    /**
     * Runs on the IO dispatcher in its own new scope; launch already starts the coroutine, so
     * start() has no further effect.
     */
    private fun launchEmitChangesJob(observerUri: Uri) = CoroutineScope(Dispatchers.IO).launch {
        emitChanges(observerUri)
    }.apply {
        start()
    }

    /**
     * Every branch ends with a fresh job, cancelling the old one first only when it is active, so
     * a burst of events emits once, EMIT_COUNTDOWN_FUTURE after its last event. Example: events at
     * 0, 100 and 250 ms lead to one emit at about 550 ms covering all their paths.
     */
    private fun aggregateEventsForSingleEmit(uriToObserve: Uri) {
        addSingleChangeEvent(uriToObserve)

        when {
            EMIT_CHANGES_JOB?.isActive == true -> {
                EMIT_CHANGES_JOB?.apply {
                    cancel()
                    EMIT_CHANGES_JOB = null
                    EMIT_CHANGES_JOB = launchEmitChangesJob(uriToObserve)
                }
            }
            EMIT_CHANGES_JOB?.isCompleted == true -> {
                EMIT_CHANGES_JOB?.apply {
                    EMIT_CHANGES_JOB = null
                    EMIT_CHANGES_JOB = launchEmitChangesJob(uriToObserve)
                }
            }
            EMIT_CHANGES_JOB?.isCancelled == true -> {
                EMIT_CHANGES_JOB?.apply {
                    EMIT_CHANGES_JOB = null
                    EMIT_CHANGES_JOB = launchEmitChangesJob(uriToObserve)
                }
            }
            EMIT_CHANGES_JOB == null -> {
                EMIT_CHANGES_JOB = launchEmitChangesJob(uriToObserve)
            }
            else -> {
                EMIT_CHANGES_JOB = null
                EMIT_CHANGES_JOB = launchEmitChangesJob(uriToObserve)
            }
        }
    }

    /**
     * Adds the URI path at most once to the pending list, under the same lock that emitChanges
     * drains it with.
     */
    private fun addSingleChangeEvent(uri: Uri) {
        uri.path?.apply {
            synchronized(LISTOFEMITS) {
                if (!LISTOFEMITS.contains(this)) {
                    LISTOFEMITS.add(this)
                }
            }
        }
    }

    /**
     * Ensures the folder for the given URI path exists under CONFIG_DIRECTORY, creating parents as
     * needed.
     */
    private fun checkWearHFConfig(config: String) {
        val wearHFFile = File(CONFIG_DIRECTORY, config)

        if (!wearHFFile.exists() || !wearHFFile.isDirectory) {
            wearHFFile.mkdirs()
        }
    }

    /**
     * Registers an observer on the path with the stop fragment, the same URI that emitChanges
     * notifies, and returns it for liveUpdateObserverMap.
     */
    private fun startLiveUpdateObserver(
        path: String
    ): ContentObserver {

        if (path.contains(WEAR_HF_CONFIG)) {
            checkWearHFConfig(path)
        }

        val uriToLiveUpdate = Uri.Builder().authority(AUTHORITY).path(path)
            .fragment(STOP_OBSERVING).build()

        val liveUpdateObserver = createLiveUpdateObserver(uriToLiveUpdate)

        context?.contentResolver?.registerContentObserver(
            uriToLiveUpdate, false, liveUpdateObserver
        )
        return liveUpdateObserver
    }

    private fun createLiveUpdateObserver(
        uriToLiveUpdate: Uri
    ): ContentObserver {
        // Callbacks are posted to the main thread.
        val handler = Handler(Looper.getMainLooper())

        return object : ContentObserver(handler) {
            // Any change on the stop URI tears down both observers for that path; the next query
            // on it creates them again.
            override fun onChange(selfChange: Boolean) {
                stopLiveUpdateObservers(uriToLiveUpdate)
            }
        }
    }

    /**
     * Both maps are keyed by the bare URI path, so the fragment is dropped when looking them up.
     */
    internal fun stopLiveUpdateObservers(uriToStopObserver: Uri) {
        //Stop any other code from running on the observer
        uriToStopObserver.path?.apply {
            stopFileObserver(fileObserverMap, this)
            stopContentObserver(liveUpdateObserverMap, this)
        }
    }


    /**
     * Stops the observer before removing it, so it sends no further events.
     */
    private fun stopFileObserver(map: HashMap<String, FileObserver>, observerKey: String) {
        map[observerKey]?.apply {
            this.stopWatching()
            map.remove(observerKey)
        }
    }

    private fun stopContentObserver(map: HashMap<String, ContentObserver>, observerKey: String) {
        map[observerKey]?.apply {
            context?.contentResolver?.unregisterContentObserver(this)
            map.remove(observerKey)
        }
    }

    /**
     * Returns a one-column cursor whose single row is the array from MacAddressUtils, only when
     * that array's first entry is non-empty; otherwise the same empty cursor as an unmatched URI.
     */
    private fun factoryMacAddress(): MatrixCursor {
        fun queryMacAddress(): Array<String>? =
            context?.let(MacAddressUtils::queryMacAddress)

        val macAddressResult = queryMacAddress()

        return macAddressResult?.takeIf { macAddressArray ->
            macAddressArray.isNotEmpty() && macAddressArray[0].isNotEmpty()
        }?.let {
            MatrixCursor(arrayOf(Column.MAC_ADDRESS.value), 1).apply {
                addRow(macAddressResult)
            }
        } ?: MatrixCursor(arrayOf(""), 0)
    }
}

/*
 * Keeps configuration packages on the device in step with cloud twin properties. Desired and
 * reported twin collections are keyed by package name and compared. Each changed entry is
 * downloaded as a zip into the app files directory, unpacked into a per-package directory, and its
 * files are inserted as ContentValues into one of two content providers chosen by configuration
 * type. Each stage takes the list from the previous stage and returns null when nothing is left,
 * which ends the chain early. Status goes to OnTwinParsedListener as reported properties, and
 * exceptions are caught per package so one bad entry does not stop the others.
 */
package com.dorritix.deviceagent

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.RemoteException
import android.util.Log
import com.google.gson.internal.LinkedTreeMap
import com.microsoft.azure.sdk.iot.device.twin.TwinCollection
import com.dorritix.deviceagent.model.headset.RwNotification
import com.dorritix.deviceagent.utils.ForesightNotificationUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.ConcurrentModificationException
import java.util.zip.ZipInputStream

/**
 * Holds no state of its own; every method works only on its arguments and on files under the app
 * files directory.
 */
class ConfigController {
    companion object {
        private const val TAG = "ConfigController"
        private const val CONFIG_PACKAGE_NAME = "PackageName"
        private const val CONFIG_DOWNLOAD_URL = "ConfigurationUrl"
        private const val CONFIGURATION_PROVIDER_AUTHORITY =
            "com.dorritix.deviceagent.provider.ConfigurationProvider"
        private const val WEAR_ML_PROVIDER_AUTHORITY =
            "com.dorritix.deviceagent.provider.globalwearml"
        private const val SCHEMA = "content"
        /**
         * Values of the ConfigurationType field. unzipFile branches on 1, while isUpToDate and
         * createConfigUri branch on 2. A type other than these two is therefore unpacked the
         * WearML way but inserted through the configuration provider.
         */
        private const val DEFAULT_CONFIGURATION = 1
        private const val WEAR_ML_CONFIGURATION = 2
        private const val CONFIG_VERSION_NAME = "VersionName"
        private const val CONFIG_KEY = "Configuration"
        private const val CONFIG_TYPE_APPLICATION = "ConfigurationType"
        private const val CONFIG_STATUS = "status"
        private const val CONFIG_NAME = "ConfigurationName"
        private const val CONFIG_DIRECTORY = "config"
        /**
         * Zip entries whose names begin with either of these prefixes are skipped by unzipWearML.
         */
        private const val WEAR_ML_MAC_OSX_PREFIX = "_"
        private const val WEAR_ML_HIDDEN_PREFIX = "."
        private const val MODULE_NAME = "Foresight"
        private const val NOTIFICATION_CHANNEL_NAME = "DorriTix Cloud Sync"
        private const val NOTIFICATION_ID = 1961
        private const val NOTIFICATION_CHANNEL_ID = "com.dorritix.deviceagent.config_controller"
        /**
         * Passed as the selection string of the provider delete in removeForesightConfigurations.
         */
        private const val WEAR_ML_UNREGISTERED_DEVICE =
            "com.dorritix.deviceagent.REMOVE_CONFIGS"

        private const val SECURITY_EXCEPTION = "Zip path doesn't match canonical path."
        private const val NOTIFICATION_INSTALL_TITLE = "DorriTix Cloud: Configuration Install"
        private const val NOTIFICATION_INSTALL_ACTION = "Installing"
        private const val NOTIFICATION_INSTALL_RESULT = "Installed"
        private const val NOTIFICATION_REMOVE_TITLE = "DorriTix Cloud Sync: Configuration Remove"
        private const val NOTIFICATION_REMOVE_RESULT = "Removed"
    }

    /**
     * Each state is reported as its name in the status field. isConfigUpToDate compares the
     * reported status to the literal "INSTALL_SUCCESS", so renaming that constant would make every
     * default config look outdated.
     */
    enum class ConfigStatus {
        UNKNOWN,
        DOWNLOAD_ZIP,
        DOWNLOAD_ZIP_FAILED,
        UNZIP,
        UNZIP_FAILED,
        APPLY_CONFIG_FAILED,
        INSTALL_SUCCESS
    }

    /**
     * Returns a fresh Builder rather than a built Uri, so createConfigUri can append path segments
     * before building.
     */
    private fun getConfigUri() = Uri.Builder()
        .scheme(SCHEMA)
        .authority(CONFIGURATION_PROVIDER_AUTHORITY)

    private fun getWearMlUri() = Uri.Builder()
        .scheme(SCHEMA)
        .authority(WEAR_ML_PROVIDER_AUTHORITY)

    /**
     * top level function for managing configuration zip files
     */
    fun manageTwinConfiguration(
        context: Context, twinParsedListener: OnTwinParsedListener,
        configProperties: Pair<List<TwinCollection?>?, List<TwinCollection?>?>
    ) {
        // Each stage runs only when the previous one returned a non-null, non-empty list. If
        // nothing changed, nothing downloaded or nothing unpacked, the later stages are skipped.
        compareTwins(configProperties, twinParsedListener)?.let {
            download(it, context, twinParsedListener)?.let { downloaded ->
                unzipConfigFiles(downloaded, context, twinParsedListener)?.let {
                    applyConfigs(it, twinParsedListener, context)
                }
            }
        }
    }

    /**
     * compares desired and reported twins and collects the changed configurations
     */
    private fun compareTwins(
        configProperties: Pair<List<TwinCollection?>?, List<TwinCollection?>?>,
        twinParsedListener: OnTwinParsedListener
    ): HashMap<String, TwinCollection>? {
        val updated = HashMap<String, TwinCollection>()
        // Work is done only when at least one desired entry had a usable package name.
        createMap(configProperties).takeIf { it.first.isNotEmpty() }?.let { req ->
            for (configRequest in req.first) {
                try {
                    // With no reported entries at all, every desired entry is taken. Repeating
                    // putAll on later iterations only rewrites the same keys.
                    if (req.second.isEmpty()) {
                        updated.putAll(req.first)
                    } else if (!isUpToDate(configRequest.value, req.second[configRequest.key])) {
                        updated[configRequest.key] = configRequest.value
                    } else {
                        Log.d(
                            TAG,
                            "${configRequest.value[CONFIG_PACKAGE_NAME]} Configs up to date"
                        )
                    }
                } catch (ile: IllegalArgumentException) {
                    // The package is reported as UNKNOWN and the loop goes on with the next
                    // desired entry.
                    logException(ile) { reportState(twinParsedListener, configRequest, ConfigStatus.UNKNOWN) }
                }
            }
        }
        // Null signals that no package needs work, which stops manageTwinConfiguration.
        return if (updated.size > 0) updated else null
    }

    /**
     * creates two maps with PackageName key, one for desired settings one for reported
     */
    private fun createMap(configProperties: Pair<List<TwinCollection?>?, List<TwinCollection?>?>): Pair<HashMap<String, TwinCollection>, HashMap<String, TwinCollection>> {
        // Keyed by PackageName. Entries that are null, lack a String PackageName, or have an empty
        // one are dropped. With two entries for "a.b", the later one wins.
        val req = HashMap<String, TwinCollection>()
        val rep = HashMap<String, TwinCollection>()
        configProperties.first?.let {
            for (desired in it) {
                (desired?.get(CONFIG_PACKAGE_NAME) as? String)?.takeIf { it.isNotEmpty() }
                    ?.let { key ->
                        req[key] = desired
                    }
            }
        }
        configProperties.second?.let {
            for (reported in it) {
                (reported?.get(CONFIG_PACKAGE_NAME) as? String)?.takeIf { it.isNotEmpty() }
                    ?.let { key ->
                        rep[key] = reported
                    }
            }
        }
        return Pair(req, rep)
    }

    /**
     * compare versions of apps listed in ConfigurationCollection with reported twins
     */
    private fun isUpToDate(desired: TwinCollection, reported: TwinCollection?): Boolean {
        // A ConfigurationType of 2 selects the WearML comparison. A missing, non-numeric or
        // different type uses the default comparison.
        val configuration = desired.configurationFields()
        (configuration?.get(CONFIG_TYPE_APPLICATION) as? Number).let {
            return if (it != null && it.toInt() == WEAR_ML_CONFIGURATION) {
                isWearMLUpToDate(desired, reported)
            } else {
                isConfigUpToDate(desired, reported)
            }
        }
    }

    /**
     * compares version and download url of a wear ml configuration with the reported one
     */
    private fun isWearMLUpToDate(desired: TwinCollection, reported: TwinCollection?): Boolean {
        val available = desired[CONFIG_VERSION_NAME]
        val current = reported?.get(CONFIG_VERSION_NAME)
        // Only version and URL are compared here; the reported status is ignored, so a failed
        // WearML install with matching version and URL counts as current.
        if (available == current) {
            val desiredFields = desired.configurationFields()
            // The desired URL sits inside the nested Configuration fields, while the reported URL
            // is read from the top level of the reported entry.
            val downloadURL = desiredFields?.get(CONFIG_DOWNLOAD_URL) as String
            val currentUrl = reported?.get(CONFIG_DOWNLOAD_URL)
            return downloadURL == currentUrl
        }
        return false
    }

    private fun isConfigUpToDate(desired: TwinCollection, reported: TwinCollection?): Boolean {
        // A config is current only when a reported entry exists, the versions match and the last
        // status was INSTALL_SUCCESS. For example, VersionName "1.2" on both sides with status
        // DOWNLOAD_ZIP_FAILED returns false, so the package is fetched again.
        return if (reported == null || desired[CONFIG_VERSION_NAME] != reported[CONFIG_VERSION_NAME] || reported[CONFIG_STATUS] != "INSTALL_SUCCESS") {
            false
        } else {
            val desiredFields = desired.configurationFields()
            val downloadURL = desiredFields?.get(CONFIG_DOWNLOAD_URL) as String
            val currentUrl = reported[CONFIG_DOWNLOAD_URL]
            downloadURL == currentUrl
        }
    }

    /**
     * this downloads zip files and returns a list of the downloaded zip files
     */
    private fun download(
        configs: HashMap<String, TwinCollection>,
        context: Context,
        twinParsedListener: OnTwinParsedListener
    ): List<Pair<Map.Entry<String, TwinCollection>, File>>? {
        val downloadedList = ArrayList<Pair<Map.Entry<String, TwinCollection>, File>>()
        for (config in configs) {
            try {
                // Entries without configuration fields or with a missing or empty URL are skipped
                // without any status report.
                config.value.configurationFields()?.let {
                    (it[CONFIG_DOWNLOAD_URL] as? String)?.takeIf { it.isNotEmpty() }?.let { url ->
                        reportState(twinParsedListener, config, ConfigStatus.DOWNLOAD_ZIP)
                        // ConfigurationName becomes the zip file name inside the files directory.
                        val name = it[CONFIG_NAME] as String
                        val downloaded = downloadZip(name, url, context)
                        // Only files that exist after the copy go on to the unzip stage.
                        if (downloaded.exists()) {
                            downloadedList.add(Pair(config, downloaded))
                        }
                    }
                }
            } catch (ioe: IOException) {
                // A failure marks only this package as DOWNLOAD_ZIP_FAILED; the loop continues
                // with the remaining configs.
                logException(ioe) { reportState(twinParsedListener, config, ConfigStatus.DOWNLOAD_ZIP_FAILED) }
            } catch (npe: NullPointerException) {
                logException(npe) { reportState(twinParsedListener, config, ConfigStatus.DOWNLOAD_ZIP_FAILED) }
            } catch (se: SecurityException) {
                logException(se) { reportState(twinParsedListener, config, ConfigStatus.DOWNLOAD_ZIP_FAILED) }
            } catch (iae: IllegalArgumentException) {
                logException(iae) { reportState(twinParsedListener, config, ConfigStatus.DOWNLOAD_ZIP_FAILED) }
            }
        }
        // Null when no zip was downloaded, which ends the chain.
        return if (downloadedList.size > 0) downloadedList else null
    }

    /**
     * parses twin collection and returns key value pairs if available
     */
    private fun TwinCollection.configurationFields(): HashMap<String, Any>? {
        // Flattens the Configuration list of Gson maps into one map. Later maps overwrite earlier
        // keys, and pairs with a non-String key or a null value are skipped. The result is null
        // when nothing was collected.
        val configs = HashMap<String, Any>()
        (this[CONFIG_KEY] as? ArrayList<*>)?.forEach {
            (it as? LinkedTreeMap<*, *>)?.takeIf { it.isNotEmpty() }?.forEach { (key, value) ->
                configs[key as? String ?: return@forEach] = value ?: return@forEach
            }
        }
        return if (configs.size > 0) configs else null
    }

    /**
     * downloads zip file using provided URL
     */
    private fun downloadZip(zipName: String,zipUrl: String, context: Context): File {
        // The name is resolved against the canonical files directory. A name such as "../x.zip"
        // resolves outside it and is rejected before anything is written.
        val downloadedFile = File(context.filesDir.canonicalPath, zipName)
        if (!checkFilePath(downloadedFile, context)) {
            throw SecurityException(SECURITY_EXCEPTION)
        }
        // Only the file name is given to openFileOutput, so the copy lands in the files directory,
        // at the same place checkFilePath validated.
        downloadedFile.takeIf { it.exists() }?.delete()
        URL(zipUrl).openStream().use { input ->
            context.openFileOutput(downloadedFile.name, Context.MODE_PRIVATE).use { output ->
                input.copyTo(output)
            }
        }
        return downloadedFile
    }

    /**
     * iterates list of downloaded zip files and unzips them depending on configuration type
     */
    private fun unzipConfigFiles(
        pairs: List<Pair<Map.Entry<String, TwinCollection>, File>>,
        context: Context,
        twinListener: OnTwinParsedListener
    ): List<Pair<Map.Entry<String, TwinCollection>, File>>? {
        val unzippedList = ArrayList<Pair<Map.Entry<String, TwinCollection>, File>>()
        for (pair in pairs) {
            // UNZIP is reported before the attempt, so a later UNZIP_FAILED report follows it.
            reportState(twinListener, pair.first, ConfigStatus.UNZIP)
            try {
                val packageName = pair.first.value[CONFIG_PACKAGE_NAME] as String
                val type =
                    (pair.first.value.configurationFields()?.get(CONFIG_TYPE_APPLICATION) as Number).toInt()
                // The result must be an existing directory with at least one child. Otherwise the
                // package is reported as UNZIP_FAILED and not passed on.
                unzipFile(pair.second, context, packageName, type)?.takeIf { it.exists() && !it.list().isNullOrEmpty() }?.let {
                    unzippedList.add(Pair(pair.first, it))
                } ?: reportState(twinListener, pair.first, ConfigStatus.UNZIP_FAILED)
            } catch (ioe: IOException) {
                logException(ioe) { reportState(twinListener, pair.first, ConfigStatus.UNZIP_FAILED) }
            } catch (npe: NullPointerException) {
                logException(npe) { reportState(twinListener, pair.first, ConfigStatus.UNZIP_FAILED) }
            } catch (iae: IllegalArgumentException) {
                logException(iae) { reportState(twinListener, pair.first, ConfigStatus.UNZIP_FAILED) }
            } catch (iob: IndexOutOfBoundsException) {
                logException(iob) { reportState(twinListener, pair.first, ConfigStatus.UNZIP_FAILED) }
            }
        }
        return if (unzippedList.size > 0) unzippedList else null
    }

    /**
     * unzips file into app files folder, passing input stream and path to write
     */
    private fun unzipFile(
        file: File,
        context: Context,
        configPackage: String,
        configType: Int,
    ): File? {
        // use closes the chained streams. The directory handed on is the parent of the first
        // returned file. For example, a default zip whose first file is "a.xml" gives
        // filesDir/pkg/config, while a WearML zip starting with the folder "models/" gives
        // filesDir/pkg.
        return ZipInputStream(BufferedInputStream(FileInputStream(file))).use { unzipped ->
            when (configType) {
                DEFAULT_CONFIGURATION -> {
                    unzipConfig(context, configPackage, unzipped)
                }
                else -> {
                    unzipWearML(context, configPackage, unzipped)
                }
            }?.get(0)?.parentFile
        }
    }

    /**
     * unzips config file, writes config files into correct directories
     */
    private fun unzipConfig(
        context: Context,
        configPackage:String,
        zipStream: ZipInputStream
    ): List<File>? {
        val files = ArrayList<File>()
        var entry = zipStream.nextEntry
        while (entry != null) {
            if (!entry.isDirectory) {
                // packageDirectory and ensureDirectory run for every file entry. File.delete
                // removes only empty directories, so files already written in this pass stay in
                // place.
                val configDirectoryName = packageDirectory(context, configPackage)
                val configDirectory = File(configDirectoryName, CONFIG_DIRECTORY).ensureDirectory()
                // configurations should be added to the config directory
                val unzippedConfigFile = File(configDirectory, entry.name)
                // An entry whose canonical path leaves the config directory, such as "../../x", is
                // skipped silently.
                if (unzippedConfigFile.isInside(configDirectory)) {
                    // ZipInputStream reads stop at the end of the current entry, so only that
                    // entry's bytes are copied.
                    val configFile = zipStream.writeConfiguration(unzippedConfigFile)
                    if (configFile.exists()) {
                        files.add(configFile)
                    }
                }
            } else {
                // Directory entries resolve against the package's config directory, like the
                // files inside them.
                val configDirectory = File(packageDirectory(context, configPackage), CONFIG_DIRECTORY)
                val unzippedDirectoryFile = File(configDirectory, entry.name)
                if (unzippedDirectoryFile.isInside(configDirectory) && !unzippedDirectoryFile.exists()) {
                    unzippedDirectoryFile.mkdirs()
                }
            }
            entry = zipStream.nextEntry
        }
        // Only files are collected. A zip holding only directories yields null, which the caller
        // reports as UNZIP_FAILED.
        return if (files.isEmpty()) null else files
    }

    /**
     * unzips wear ml files into the package directory inside the files directory
     */
    private fun unzipWearML(
        context: Context,
        wearMLPackageName:String,
        zipStream: ZipInputStream
    ): List<File>? {
        val files = ArrayList<File>()
        var entry = zipStream.nextEntry
        // Resolved once, which also checks the path and recreates the package directory before any
        // entry is written.
        val configDirectory = packageDirectory(context, wearMLPackageName)
        while (entry != null) {
            // Only the start of the full entry name is checked. "__MACOSX/x" and ".DS_Store" are
            // skipped, but "models/.hidden" is not.
            if (!entry.name.startsWith(WEAR_ML_MAC_OSX_PREFIX) && !entry.name.startsWith(
                    WEAR_ML_HIDDEN_PREFIX
                )
            ) {
                val unzippedConfigFile = File(configDirectory, entry.name)
                if (unzippedConfigFile.isInside(configDirectory)) {
                    // A folder entry becomes a directory, so the files after it can be written in it.
                    val configFile = if (entry.isDirectory) unzippedConfigFile.apply { mkdirs() }
                        else zipStream.writeConfiguration(unzippedConfigFile)
                    // Unlike unzipConfig, directory entries are added to the result as well.
                    files.add(configFile)
                }
            }
            entry = zipStream.nextEntry
        }
        return if (files.isEmpty()) null else files
    }

    /**
     * delete succeeds only for a file or an empty directory, and mkdir creates only the last path
     * level, so the parent must already exist.
     */
    private fun File.ensureDirectory(): File {
        takeIf { it.exists() }?.delete()
        mkdir()
        return this
    }

    private fun checkFilePath(canonicalPathFile: File, context: Context): Boolean {
        return canonicalPathFile.isInside(context.filesDir)
    }

    /**
     * The appended separator keeps "/x/files2" from counting as inside "/x/files". A path equal to
     * the base itself returns false.
     */
    private fun File.isInside(base: File): Boolean {
        val basePath = base.canonicalPath
        return canonicalPath.startsWith(basePath + File.separator)
    }

    private fun packageDirectory(context: Context, packageName: String): File {
        val directory = File(context.filesDir, packageName)
        // require throws IllegalArgumentException, which the unzip stage reports as UNZIP_FAILED.
        require(checkFilePath(directory, context)) { SECURITY_EXCEPTION }
        return directory.ensureDirectory()
    }

    /**
     * FileOutputStream needs the parent directory to exist. A nested entry with no earlier
     * directory entry throws FileNotFoundException, which the unzip stage reports as UNZIP_FAILED.
     */
    private fun ZipInputStream.writeConfiguration(configEntry: File): File {
        configEntry.takeIf { it.exists() }?.delete()
        BufferedOutputStream(FileOutputStream(configEntry)).use { output ->
            this.copyTo(output)
        }
        return configEntry
    }

    private fun applyConfigs(
        pairs: List<Pair<Map.Entry<String, TwinCollection>, File>>,
        twinListener: OnTwinParsedListener,
        context: Context
    ) {
        // create notification showing the number of configurations to install
        val notificationUtils = context.createDefaultNotification(
            NOTIFICATION_INSTALL_TITLE, NOTIFICATION_INSTALL_ACTION, pairs.size
        )
        // Counts only inserts that return a non-null Uri other than Uri.EMPTY.
        var installed = 0
        // Each unpacked directory is deleted after its attempt, whether the insert succeeded or
        // not.
        for (pair in pairs) {
            try {
                // create URI and content values for the unzipped files
                createConfigUri(pair, context.filesDir.canonicalPath.length).let {
                    // insert the config files into the matching content provider
                    context.contentResolver.insert(
                        it.first,
                        it.second
                    )?.let { uri ->
                        if (uri == Uri.EMPTY) null else uri
                    }?.let {
                        // A null or empty Uri from insert falls through to the elvis branch and is
                        // reported as APPLY_CONFIG_FAILED.
                        installed++
                        reportState(twinListener, pair.first, ConfigStatus.INSTALL_SUCCESS)
                    } ?: reportState(twinListener, pair.first, ConfigStatus.APPLY_CONFIG_FAILED)
                }
            } catch (iae: IllegalArgumentException) {
                // Every caught failure reports APPLY_CONFIG_FAILED for this package only; the
                // remaining pairs are still inserted.
                logException(iae) { reportState(twinListener, pair.first, ConfigStatus.APPLY_CONFIG_FAILED) }
            } catch (fnf: FileNotFoundException) {
                logException(fnf) { reportState(twinListener, pair.first, ConfigStatus.APPLY_CONFIG_FAILED) }
            } catch (cme: ConcurrentModificationException) {
                logException(cme) {
                    val state = reportState(twinListener, pair.first, ConfigStatus.APPLY_CONFIG_FAILED)
                    Log.d(TAG, "insert: Unable to modify ContentValues for insert")
                    state
                }
            } catch (rre: RemoteException) {
                logException(rre) {
                    val state = reportState(twinListener, pair.first, ConfigStatus.APPLY_CONFIG_FAILED)
                    Log.d(TAG, "insert: Unable to get Config Bytes")
                    state
                }
            } catch (ioe: IOException) {
                logException(ioe) { reportState(twinListener, pair.first, ConfigStatus.APPLY_CONFIG_FAILED) }
            } catch (npe: NullPointerException) {
                logException(npe) { reportState(twinListener, pair.first, ConfigStatus.APPLY_CONFIG_FAILED) }
            } catch (uoe: UnsupportedOperationException) {
                logException(uoe) {
                    val state = reportState(twinListener, pair.first, ConfigStatus.APPLY_CONFIG_FAILED)
                    Log.d(TAG, "insert: Unable to create URI")
                    state
                }
            }
            // try to remove the temporary unzipped directory with the files in it
            pair.second.run { Log.d(TAG, "Temporary File : $name deleted = ${deleteRecursively()}") }
        }
        // The count reported here is the number of configs that were installed.
        notificationUtils.updateContentText(
            "$NOTIFICATION_INSTALL_RESULT $installed Configurations"
        )
    }

    private fun createConfigUri(
        pair: Pair<Map.Entry<String, TwinCollection>, File>,
        index: Int
    ): Pair<Uri, ContentValues?> {
        // ConfigurationType is required; when it is missing, the cast throws and the package is
        // reported as APPLY_CONFIG_FAILED.
        val type =
            pair.first.value.configurationFields()?.get(CONFIG_TYPE_APPLICATION) as Number
        val uri = when (type.toInt()) {
            WEAR_ML_CONFIGURATION -> {
                getWearMlUri()
            }
            else -> {
                // any other config type uses the configuration provider
                getConfigUri()
            }
        }
        // strip the files directory prefix and append the remaining segments
        val replaceURI = pair.second.canonicalPath.substring(index)
        // index is the length of the canonical files directory path. Cutting it off
        // "<files>/pkg/config" leaves "/pkg/config", whose split parts are appended in order so
        // the Uri path mirrors the directory.
        replaceURI.split(File.separatorChar).forEach {
            uri.appendPath(it)
        }
        val builtUri = uri.build()
        // Only regular files directly in the directory are read; files inside subdirectories are
        // not. A null listFiles result gives null values.
        val contentValues = pair.second.listFiles()?.convertNestedFiles()
        return Pair(builtUri,contentValues)
    }

    /**
     * returns true if config is removed from the provider
     */
    fun removeForesightConfigurations(
        context: Context
    ): Boolean {
        // Without a resolver, nothing is removed and false is returned.
        val contentResolver = context.contentResolver ?: return false
        // Deletion always targets the configuration provider base Uri, with the constant as
        // selection and no arguments.
        val wear = getConfigUri().build()
        val removed = contentResolver.delete(
            wear,
            WEAR_ML_UNREGISTERED_DEVICE,
            null
        )
        // A notification appears only when the provider reports at least one removed row.
        if (removed > 0) {
            context.createDefaultNotification(
                NOTIFICATION_REMOVE_TITLE, NOTIFICATION_REMOVE_RESULT, removed
            ).buildDefaultNotification()
        }
        return removed > 0
    }

    /**
     * creates and displays a notification with cloud icon
     */
    private fun Context.createDefaultNotification(
        notificationTitle: String,
        action: String,
        fileCount: Int
    ): ForesightNotificationUtils {
        // Install and remove notifications share one fixed id and channel.
        val notification = RwNotification(
            NOTIFICATION_ID,
            NOTIFICATION_CHANNEL_ID,
            NOTIFICATION_CHANNEL_NAME,
            null
        )
        // The text reads like "Installing 3 Configurations", where the number is the count passed
        // in.
        return ForesightNotificationUtils(
            notificationTitle,
            "$action $fileCount Configurations",
            this,
            notification,
            R.drawable.ic_baseline_cloud_download_24
        ).buildDefaultNotification()
    }

    /**
     * converts an array of files into content values to be inserted into content provider
     */
    private fun Array<File>.convertNestedFiles(): ContentValues {
        // Maps each file name to its full contents, read into memory in one call.
        val values = ContentValues(0)
        for (file in this) {
            if (file.isFile) {
                values.put(file.name, file.readBytes())
            }
        }
        return values
    }

    /**
     * reports the config state to the twin listener and returns the state name
     */
    private fun reportState(
        twinParsedListener: OnTwinParsedListener,
        config: Map.Entry<String,TwinCollection>,
        state: ConfigStatus
    ): String {
        // Builds Configuration -> {package name without dots -> fields}, so "com.example.app"
        // becomes the key "comexampleapp".
        val reportedProperties = TwinCollection()
        val configFields = config.value.configurationFields()
        val key = (config.value[CONFIG_PACKAGE_NAME] as? String)?.takeIf { it.isNotEmpty() }
        // Without a package name or configuration fields, nothing is sent to the listener, but the
        // state name is still returned for logging.
        if (key != null && configFields != null) {
            val configTwin = mapOf(
                key.replace(".","") to mapOf(
                    CONFIG_PACKAGE_NAME to config.value[CONFIG_PACKAGE_NAME],
                    CONFIG_DOWNLOAD_URL to configFields[CONFIG_DOWNLOAD_URL],
                    CONFIG_VERSION_NAME to config.value[CONFIG_VERSION_NAME],
                    CONFIG_STATUS to state.name
                )
            )
            reportedProperties.put(CONFIG_KEY, configTwin)
            twinParsedListener.onDesiredSettingsParsed(
                reportedProperties,
                MODULE_NAME
            )
        }
        return state.name
    }


    /**
     * invokes the report and logs a message for the exception type
     */
    private fun logException(e: Exception, reportTwin: () -> String) {
        // The report runs before logging, so the status is sent whatever the exception type. The
        // first matching branch below picks the log text.
        val report = reportTwin()
        when (e) {
            is IOException -> {
                Log.d(TAG, "$report: Unable to open input stream for config zip Download")
            }
            is FileNotFoundException -> {
                Log.d(TAG, "$report: Unable to open output stream or config zip Download")
            }
            is MalformedURLException -> {
                Log.d(
                    TAG,
                    "$report: Unable to download config zip. MalformedURL at $CONFIG_KEY field"
                )
            }
            is NullPointerException -> {
                Log.d(TAG, "$report: Unable to create file to download config zip.")
            }

            is IllegalArgumentException -> {
                Log.d(
                    TAG,
                    "$report: Unable to unzip null zip file -> $CONFIG_PACKAGE_NAME"
                )
            }
            is IndexOutOfBoundsException -> {
                Log.d(
                    TAG,
                    "$report: Unable to unzip null zip file -> $CONFIG_PACKAGE_NAME"
                )
            }
        }
    }

}

/*
 * Builds small string maps describing app install, uninstall and download events, IoT, Bluetooth
 * and Wi-Fi connection changes, and charging state, then logs each through Logging.i with a fixed
 * message. Each log function delegates to a public getMapWith function, so the same map can be
 * built without logging it. Two map extensions return a new map with device or HTTPS response
 * details added, and they leave the receiver unchanged.
 */
package com.dorritix.deviceagent.utils.logging

import android.os.Build
import com.dorritix.logging.Logging
import javax.net.ssl.HttpsURLConnection

object LoggingUtils {
  /**
   * Values stored under the application key. Install and uninstall maps pair them with
   * packageName, and download maps pair them with url.
   */
  const val INSTALLED = "installed"
  const val UNINSTALLED = "uninstalled"
  const val DOWNLOADING = "downloading"
  const val DOWNLOADED = "downloaded"

  fun logInstalledApk(packageName: String) {
    val map = getMapWithAppInstalledDetails(packageName)
    Logging.i("App installed", map)
  }

  fun getMapWithAppInstalledDetails(packageName: String): Map<String, String> {
    return mapOf("application" to INSTALLED, "packageName" to packageName)
  }

  fun logUninstalledApk(packageName: String) {
    val map = getMapWithAppUninstalledDetails(packageName)
    Logging.i("App uninstalled", map)
  }

  fun getMapWithAppUninstalledDetails(packageName: String): Map<String, String> {
    return mapOf("application" to UNINSTALLED, "packageName" to packageName)
  }

  fun logDownloadingApk(url: String) {
    val map = getMapWithAppDownloadingDetails(url)
    Logging.i("App Downloading", map)
  }

  fun getMapWithAppDownloadingDetails(url: String): Map<String, String> {
    return mapOf("application" to DOWNLOADING, "url" to url)
  }

  fun logDownloadedApk(url: String) {
    val map = getMapWithAppDownloadedDetails(url)
    Logging.i("App Downloaded", map)
  }

  fun getMapWithAppDownloadedDetails(url: String): Map<String, String> {
    return mapOf("application" to DOWNLOADED, "url" to url)
  }

  fun logIotConnect(status: Boolean) {
    val map = getMapWithIotConnectDetails(status)
    Logging.i("IOT Connect", map)
  }

  fun getMapWithIotConnectDetails(status: Boolean): Map<String, String> {
    // Returns a single-entry map, e.g. true gives iot=connected and false gives iot=disconnected.
    // The Bluetooth and Wi-Fi builders follow the same shape.
    return mapOf("iot" to (if (status) "connected" else "disconnected"))
  }

  fun logBluetoothConnect(connected: Boolean) {
    val map = getMapWithBluetoothConnectDetails(connected)
    Logging.i("Bluetooth Connect", map)
  }

  fun getMapWithBluetoothConnectDetails(connected: Boolean): Map<String, String> {
    return mapOf("bluetooth" to (if (connected) "connected" else "disconnected"))
  }

  /**
   * Copies the receiver before adding keys, so the original map is untouched. Any existing
   * DeviceAgentVersionCode or FirmwareVersion entry is overwritten, the latter with Build.DISPLAY.
   */
  fun Map<String, String>.appendSystemData(): Map<String, String> {
    val updatedKeyMap = this.toMutableMap()

    updatedKeyMap["DeviceAgentVersionCode"] = "10034194"
    updatedKeyMap["FirmwareVersion"] = Build.DISPLAY

    return updatedKeyMap.toMap()
  }

  /**
   * Reading responseCode makes the connection send its request if it has not connected yet, and it
   * can throw IOException. Existing endpoint, responseCode or responseMessage keys are replaced.
   */
  fun Map<String, String>.appendHttpsResponse(connection: HttpsURLConnection): Map<String, String> {
    val updatedKeyMap = this.toMutableMap()

    // Add the new keys and their associated values to the map
    updatedKeyMap.putAll(mapOf(
      "endpoint" to connection.url.toString(),
      "responseCode" to connection.responseCode.toString(),
      "responseMessage" to connection.responseMessage
    ))

    return updatedKeyMap.toMap()
  }

  fun logWifiConnect(connected: Boolean) {
    val map = getMapWithWifiConnectDetails(connected)
    Logging.i("Wifi Connect", map)
  }

  fun getMapWithWifiConnectDetails(connected: Boolean): Map<String, String> {
    return mapOf("wifi" to (if (connected) "connected" else "disconnected"))
  }

  fun logPowerStatus(charging: Boolean) {
    val map = getMapWithPowerDetails(charging)
    Logging.i("Power status", map)
  }

  fun getMapWithPowerDetails(charging: Boolean): Map<String, String> {
    // A false value is logged as draining, not as a neutral not-charging state.
    return mapOf("power" to (if (charging) "charging" else "draining"))
  }
}

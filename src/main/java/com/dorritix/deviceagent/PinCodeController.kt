/*
 * Applies a PIN policy from an Azure IoT device twin to the device through DevicePolicyManager,
 * and reports the resulting values back. parseTwinJson is the entry point: it needs the app to be
 * a device admin, pulls the "PinPolicy" collection from both desired and reported properties, and
 * stops if the desired one matches. Otherwise it runs lock time, then maximum failed attempts,
 * then PIN complexity. Each step reads the value back from DevicePolicyManager and passes it
 * through reportState to the OnTwinParsedListener. A missing, mistyped or failing setting is
 * logged and skipped without stopping the later steps.
 */
package com.dorritix.deviceagent

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import com.microsoft.azure.sdk.iot.device.twin.Twin
import com.microsoft.azure.sdk.iot.device.twin.TwinCollection
import com.dorritix.deviceagent.utils.AzureUtils
import java.util.concurrent.TimeUnit

class PinCodeController {
    companion object {
        private const val TAG = "PinCodeController"

        /**
         * Key of the nested collection that holds every PIN setting, in both desired and reported
         * properties.
         */
        private const val FIELD_PIN_POLICY = "PinPolicy"
        internal const val FIELD_REQUEST_SET_PIN = "RequestSetPin"
        internal const val FIELD_PIN_COMPLEXITY = "Complexity"
        internal const val FIELD_SET_DEVICE_LOCK_TIME = "LockTime"
        internal const val FIELD_MAX_PIN_ATTEMPTS = "MaxAttempts"

        internal const val PIN_COMPLEXITY_NONE = "None"
        internal const val PIN_COMPLEXITY_LOW = "Low"
        internal const val PIN_COMPLEXITY_MEDIUM = "Medium"
        internal const val PIN_COMPLEXITY_HIGH = "High"

        /**
         * Maps a twin complexity name to its DevicePolicyManager constant, e.g. "Medium" to
         * PASSWORD_COMPLEXITY_MEDIUM; any other string, including a lowercase "medium", throws
         * PinCodeException, which setPin catches.
         */
        internal fun convertPinComplexity(complexity: String): Int = when (complexity) {
            PIN_COMPLEXITY_NONE -> DevicePolicyManager.PASSWORD_COMPLEXITY_NONE
            PIN_COMPLEXITY_LOW -> DevicePolicyManager.PASSWORD_COMPLEXITY_LOW
            PIN_COMPLEXITY_MEDIUM -> DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM
            PIN_COMPLEXITY_HIGH -> DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH
            else -> throw PinCodeException("Unknown PIN complexity: $complexity")
        }

        /**
         * Reverse of the mapping above, used to report the device's current complexity; an int
         * outside the four constants throws PinCodeException.
         */
        internal fun convertPinComplexity(complexity: Int): String = when (complexity) {
            DevicePolicyManager.PASSWORD_COMPLEXITY_NONE -> PIN_COMPLEXITY_NONE
            DevicePolicyManager.PASSWORD_COMPLEXITY_LOW -> PIN_COMPLEXITY_LOW
            DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM -> PIN_COMPLEXITY_MEDIUM
            DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH -> PIN_COMPLEXITY_HIGH
            else -> throw PinCodeException("Unknown PIN complexity: $complexity")
        }

        /**
         * Wraps a single value as {"PinPolicy": {setting: value}} and passes it to the listener,
         * so each call reports one setting on its own.
         */
        internal fun reportState(twinParsedListener: OnTwinParsedListener, setting: String, value: Any) {
            val reportedSettings = TwinCollection()
            val reportedValues = mapOf(setting to value)
            reportedSettings[FIELD_PIN_POLICY] = reportedValues
            twinParsedListener.onDesiredSettingsParsed(reportedSettings, "Foresight")
        }

        /**
         * True when the reported side lacks the setting or holds a different value; e.g. desired
         * LockTime 300 with reported 300 gives false. A setting missing from desired but present
         * in reported also gives true, and the caller's type check then rejects it.
         */
        private fun settingNeedsUpdating(setting: String, desired: TwinCollection?,
                                         reported: TwinCollection?): Boolean {
            val desiredValue = desired?.get(setting)
            val reportedValue = reported?.get(setting)

            return reportedValue == null || desiredValue != reportedValue
        }
    }

    /**
     * Thrown for complexity names or values that have no mapping.
     */
    class PinCodeException(message: String) : RuntimeException(message)

    fun parseTwinJson(context: Context, twinParsedListener: OnTwinParsedListener, json: String) {
        /**
         * Without device admin rights the DevicePolicyManager calls below would fail, so nothing
         * is applied or reported.
         */
        if (!DeviceAdmin.isAppDeviceAdmin(context)) {
            Log.e(TAG, "Cannot add pin policy as Device Agent is not a Device Admin.")
            return
        }

        val twin = Twin.createFromPropertiesJson(json)
        val pinCodePolicies = getPinCodePolicies(twin.desiredProperties)
        val reportedPolicies = getPinCodePolicies(twin.reportedProperties)

        /**
         * A missing desired policy does not return here, so each setter still runs and handles the
         * null itself.
         */
        if((pinCodePolicies != null) && (pinCodePolicies.isUpToDate(reportedPolicies))) {
            Log.d(TAG, "PinCode Policy is up to date")
            return
        }

        Log.d(TAG, "Updating PinCode policy")

        val devicePolicyManager = context.getSystemService(
            Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

        setDeviceLockTime(
            context,
            twinParsedListener,
            devicePolicyManager,
            pinCodePolicies,
            reportedPolicies)

        setMaxPinAttempts(
            context,
            twinParsedListener,
            devicePolicyManager,
            pinCodePolicies,
            reportedPolicies)

        setPin(context,
            twinParsedListener,
            devicePolicyManager,
            pinCodePolicies,
            reportedPolicies)
    }

    /**
     * Compares only the keys present in reported, so a desired key absent from reported is not
     * checked. Example: reported {LockTime: 300} with desired {LockTime: 300, MaxAttempts: 5}
     * counts as up to date. A null reported gives false, and an empty reported gives true.
     */
    private fun TwinCollection.isUpToDate(reported: TwinCollection?): Boolean {
        var upToDate = reported != null
        reported?.forEach { data ->
            upToDate = upToDate && (this[data.key] == data.value)
        }
        return upToDate
    }

    private fun setDeviceLockTime(context: Context,
                                  twinParsedListener: OnTwinParsedListener,
                                  devicePolicyManager: DevicePolicyManager,
                                  desired: TwinCollection?,
                                  reported: TwinCollection?) {
        if(!settingNeedsUpdating(FIELD_SET_DEVICE_LOCK_TIME, desired, reported)) {
            return
        }

        // The twin gives the lock time in seconds as a Long; an Int or String value is rejected by
        // the check below.
        val desiredLockTime = desired?.get(FIELD_SET_DEVICE_LOCK_TIME)

        if(desiredLockTime !is Long) {
            Log.e(TAG, "Cannot set device lock time as value format is invalid.")
            return
        }

        // For example, 300 seconds becomes 300000 ms, the unit setMaximumTimeToLock expects.
        val desiredLockTimeMs = TimeUnit.SECONDS.toMillis(desiredLockTime)

        try {
            val component = DeviceAdmin.getComponentName(context)
            devicePolicyManager.setMaximumTimeToLock(component, desiredLockTimeMs)
            // The value is read back rather than echoing the request, so the report shows what
            // DevicePolicyManager holds; converting to seconds drops any leftover milliseconds.
            val reportedLockTimeMs = devicePolicyManager.getMaximumTimeToLock(component)
            val reportedLockTimeS = TimeUnit.MILLISECONDS.toSeconds(reportedLockTimeMs)

            reportState(twinParsedListener, FIELD_SET_DEVICE_LOCK_TIME, reportedLockTimeS)
        }
        catch (ex: SecurityException) {
            Log.e(TAG, "Failed to set device lock time.", ex)
        }
    }

    private fun setMaxPinAttempts(context: Context,
                                  twinParsedListener: OnTwinParsedListener,
                                  devicePolicyManager: DevicePolicyManager,
                                  desired: TwinCollection?,
                                  reported: TwinCollection?) {
        if(!settingNeedsUpdating(FIELD_MAX_PIN_ATTEMPTS, desired, reported)) {
            return
        }

        val desiredAttemptsFailLong = desired?.get(FIELD_MAX_PIN_ATTEMPTS)
        if(desiredAttemptsFailLong !is Long) {
            Log.e(TAG, "Cannot set max PIN attempts as value format is invalid.")
            return
        }

        try {
            val component = DeviceAdmin.getComponentName(context)

            // The Long from the twin is narrowed to Int because the API takes an int.
            devicePolicyManager.setMaximumFailedPasswordsForWipe(
                component,
                desiredAttemptsFailLong.toInt())

            reportState(twinParsedListener,
                FIELD_MAX_PIN_ATTEMPTS,
                devicePolicyManager.getMaximumFailedPasswordsForWipe(component))
        }
        catch (ex: SecurityException) {
            Log.e(TAG, "Failed to set maximum PIN attempts.", ex)
        }
    }

    private fun setPin(context: Context,
                       twinParsedListener: OnTwinParsedListener,
                       devicePolicyManager: DevicePolicyManager,
                       desired: TwinCollection?,
                       reported: TwinCollection?) {
        try {
            // A complexity string with no mapping throws PinCodeException here, which skips the
            // rest of this method.
            val desiredPinComplexity =
                (desired?.get(FIELD_PIN_COMPLEXITY) as? String)?.let { convertPinComplexity(it) }
            val reportedPinComplexity =
                (reported?.get(FIELD_PIN_COMPLEXITY) as? String)?.let { convertPinComplexity(it) }
            val currPinComplexity = devicePolicyManager.passwordComplexity

            // Reports the device's actual complexity whenever the twin has none reported or a
            // different one, even when no PIN change is requested.
            if (reportedPinComplexity == null || currPinComplexity != reportedPinComplexity) {
                reportState(twinParsedListener,
                    FIELD_PIN_COMPLEXITY,
                    convertPinComplexity(currPinComplexity))
            }

            val requestSetPin = desired?.get(FIELD_REQUEST_SET_PIN) as? String
            // A change needs the exact string "Yes"; any other value, a missing value or a
            // non-string value leaves the PIN alone.
            if (requestSetPin != "Yes") {
                // Not requesting change, return with no error
                return
            }

            if (desiredPinComplexity == null) {
                Log.e(TAG, "Cannot set PIN as no value for complexity.")
                return
            }

            // Relies on the DevicePolicyManager complexity constants rising with strength, so the
            // user is prompted only when the current PIN is weaker than required.
            if(currPinComplexity < desiredPinComplexity) {
                requestUserPinChange(context, desiredPinComplexity)
            }
        }
        catch (ex: SecurityException) {
            Log.e(TAG, context.getText(R.string.error_pin_change_fail).toString(), ex)
        }
        catch (ex: PinCodeException) {
            Log.e(TAG, context.getText(R.string.error_pin_change_fail).toString(), ex)
        }
    }

    /**
     * Asks the user to set a stronger PIN. A dialog explains the request, and its OK button opens
     * the system screen for choosing a new password at the given complexity.
     */
    private fun requestUserPinChange(context: Context, pinComplexity: Int) {
        val changePin = Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD).apply {
            putExtra(DevicePolicyManager.EXTRA_PASSWORD_COMPLEXITY, pinComplexity)
            // NEW_TASK is needed because the activity may be started from a non-activity context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        val messageBuilder = AlertDialog.Builder(context).apply {
            setMessage(context.getString(R.string.pin_change_request))
            setPositiveButton(context.getString(R.string.string_ok)) { dialog, _ ->
                context.startActivity(changePin)
                dialog.cancel()
            }
            setNegativeButton(R.string.string_cancel) { dialog, _ -> dialog.cancel() }
            setOnCancelListener { dialogInterface -> dialogInterface.cancel() }
            // The dialog cannot be dismissed with Back; it closes only through its OK or Cancel
            // button.
            setCancelable(false)
        }

        // The dialog is built and shown on the main thread because parseTwinJson may run on
        // another thread.
        Handler(Looper.getMainLooper()).post {
            val dialog = messageBuilder.create().apply {
                // The overlay window type lets the dialog appear without an activity of this app
                // in front, and it requires the draw-over-other-apps permission.
                window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                setCanceledOnTouchOutside(false)
            }
            dialog.show()
        }
    }

    private fun getPinCodePolicies(twinCollection: TwinCollection): TwinCollection? {
        // Returns null when the twin has no "PinPolicy" entry or when it is not a nested
        // collection.
        return AzureUtils.findProperty(twinCollection, FIELD_PIN_POLICY) as? TwinCollection
    }
}

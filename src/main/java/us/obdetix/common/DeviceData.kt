/*
 * Builds two device strings lazily, each computed once on first read: an MD5 hex identifier from
 * the Android ID, manufacturer and model, and a display name from manufacturer and model.
 */
package us.obdetix.common

import android.content.Context
import android.os.Build
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils
import kotlin.text.capitalize

object DeviceData {
    val deviceId: String by lazy {
        generateDeviceId(context)
    }

    val deviceName: String by lazy {
        generateDeviceName()
    }

    /**
     * Assign this before the first deviceId read; reading it while unassigned throws.
     */
    lateinit var context: Context

    // MD5 hex of the Android ID combined with manufacturer and model
    private fun generateDeviceId(context: Context): String {
        val androidId = android.provider.Settings.Secure.getString(
            context.contentResolver,
            android.provider.Settings.Secure.ANDROID_ID
        )
        val combinedString = androidId + (Build.MANUFACTURER + Build.MODEL)
        return String(Hex.encodeHex(DigestUtils.md5(combinedString.toByteArray())))
    }

    private fun generateDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // This case-sensitive check avoids repeating the maker, e.g. "Acme" with model "Acme X1"
        // gives "Acme X1", not "Acme Acme X1".
        return if (model.startsWith(manufacturer)) {
            model.capitalize()
        } else {
            manufacturer.capitalize() + " " + model
        }
    }
}

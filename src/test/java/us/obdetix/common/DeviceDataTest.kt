/*
 * Sets a fixed ANDROID_ID, maker and model, then checks that DeviceData's id equals a fixed
 * 32-digit hex value and that the name, whose model already starts with the maker, doesn't repeat
 * the maker.
 */
package us.obdetix.common

import android.provider.Settings.Secure
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import us.obdetix.AppModule

@RunWith(RobolectricTestRunner::class)
class DeviceDataTest {

    @Test
    fun deviceIdIsTheMd5OfAndroidIdMakerAndModelAndTheNameHasNoDoubledMaker() {
        Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Secure.ANDROID_ID, "9774d56d682e549c")
        ShadowBuild.setManufacturer("Google")
        ShadowBuild.setModel("Google Pixel 7")
        // Read only for what the access triggers; its value is discarded.
        AppModule.instanceId
        assertEquals("e511a2c9c6f2e798203ff8a66986faf2", DeviceData.deviceId)
        assertEquals("Google Pixel 7", DeviceData.deviceName)
    }
}

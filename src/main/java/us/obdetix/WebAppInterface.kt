/*
 * A bridge that the page calls as Android and that MainActivity calls on resume. It reads the
 * fused provider's last known location and sends it with the user agent through ApiService. Forced
 * calls always go ahead; other calls are skipped if the last one was less than 15 minutes ago. The
 * time of each call that goes ahead is saved to preferences.
 */
package us.obdetix

import android.content.Context
import android.location.Location
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.edit
import com.google.android.gms.location.FusedLocationProviderClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import us.obdetix.app.R
import us.obdetix.common.Constants

class WebAppInterface(private val context: Context, private val userAgent: String, private val fusedLocationClient: FusedLocationProviderClient) {

    companion object {
        private val SPACE_BETWEEN_UPDATES = 15 * MINUTE
    }

    private var disposable: Disposable? = null
    var lastLocationUpdateTime = 0L

    @JavascriptInterface
    fun updateLocation() {
        updateLocation(true)
    }

    fun updateLocation(forcedUpdate: Boolean) {
        val currentTime = System.currentTimeMillis()
        // If the last update was 10 minutes ago, an unforced call gets 600,000 ms < 900,000 ms and
        // returns; after 16 minutes it goes on.
        if (!forcedUpdate && currentTime - lastLocationUpdateTime < SPACE_BETWEEN_UPDATES) {
            return
        }
        // The time is saved before the location is known, so a null location or a failed request
        // still counts toward the 15-minute gap.
        updateTime()
        try {
            fusedLocationClient.lastLocation.addOnSuccessListener( { location: Location? ->
                // Got last known location. In some rare situations this can return null.
                if (location != null) {
                    // A request still in flight is disposed, so only the latest report's result is
                    // logged or shown.
                    disposable?.dispose();

                    disposable = AppModule.apiService.updateLocation(location.latitude, location.longitude, userAgent)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe( {
                        Timber.d("Updated location: status "+it+" ["+ location +" - "+ userAgent+"]")
                    },
                    {
                        Timber.e(it)
                        Toast.makeText(context, context.getString(R.string.location_error), Toast.LENGTH_SHORT).show()
                    });
                }
            })
        } catch (e: SecurityException) {
            // The location call throws SecurityException when location permission has not been
            // granted.
            Timber.e(e)
            Toast.makeText(context, context.getString(R.string.location_error), Toast.LENGTH_SHORT).show()
        }
    }

    private fun updateTime() {
        lastLocationUpdateTime = System.currentTimeMillis()
        AppModule.preferences.edit {
            putLong(Constants.Keys.APP_LAST_LOCATION_UPDATE_TIME, lastLocationUpdateTime)
        }
    }
}

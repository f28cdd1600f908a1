/*
 * An Application subclass that stores itself in a static field as soon as it is constructed, so
 * other code can reach it through shared. onCreate then plants a Timber debug tree and starts
 * Firebase.
 */
package us.obdetix

import android.app.Application
import androidx.multidex.MultiDexApplication
import com.google.firebase.FirebaseApp
import timber.log.Timber

class ConecteApplication : MultiDexApplication() {

    companion object {
        private lateinit var sharedInstance: ConecteApplication
        val shared: Application
            get() {
                return sharedInstance
            }
    }

    init {
        sharedInstance = this
    }

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        FirebaseApp.initializeApp(this)
    }
}

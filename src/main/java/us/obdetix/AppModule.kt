/*
 * Builds the app's shared services lazily, on first use: default preferences, a per-install id and
 * a Retrofit ApiService. Each lazy property calls its provide function, which may read other lazy
 * properties, so the first read of apiService builds retrofit, baseUrl, apiClient, client and
 * logInterceptor in turn. Every provider reads ConecteApplication.shared, so none of these
 * properties may be read before the application instance has been constructed.
 */
package us.obdetix

import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.core.content.edit
import java.io.File
import java.util.UUID
import okhttp3.Cache
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import us.obdetix.app.R
import us.obdetix.common.Constants
import us.obdetix.common.DeviceData

object AppModule {

    // Constants
    private const val kilobytes = 1024L
    private const val megabytes = kilobytes * 1024L
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes for the HTTP disk cache.
     */
    private const val diskCacheSize = 100L * megabytes

    // Preferences
    val preferences: SharedPreferences by lazy {
        provideSharedPreferences()
    }

    val instanceId : String by lazy {
        provideInstanceId()
    }

    // API
    val apiService: ApiService by lazy {
        provideApiService(retrofit)
    }

    internal val retrofit: Retrofit by lazy {
        provideRetrofit(baseUrl, apiClient)
    }

    internal val baseUrl: HttpUrl by lazy {
        provideBaseUrl()
    }

    internal val apiClient: OkHttpClient by lazy {
        provideApiClient(client, logInterceptor)
    }

    internal val client: OkHttpClient by lazy {
        provideOkHttpClient()
    }

    internal val logInterceptor: HttpLoggingInterceptor by lazy {
        provideLogInterceptor()
    }

    // Preferences

    internal fun provideSharedPreferences(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(ConecteApplication.shared)
    }

    internal fun provideInstanceId(): String {
        // A missing key and a stored empty string both give "", and both cause a new id to be made
        // and saved; after that, the saved id is returned.
        var uuid = preferences.getString(Constants.Keys.APP_INSTALL_ID, "") ?: ""
        if (uuid.isEmpty()) {
            // DeviceData gets the application context only on the run that first creates the id.
            DeviceData.context = ConecteApplication.shared
            uuid = UUID.randomUUID().toString()
            preferences.edit {
                putString(Constants.Keys.APP_INSTALL_ID, uuid)
            }
        }
        return uuid
    }

    // API

    internal fun provideApiService(retrofit: Retrofit): ApiService {
        return retrofit.create(ApiService::class.java)
    }

    internal fun provideRetrofit(baseUrl: HttpUrl, client: OkHttpClient): Retrofit {
        // Scalars is added before Gson, so a String return type such as updateLocation's reply is
        // read as plain text and not parsed as JSON.
        return Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }

    internal fun provideBaseUrl(): HttpUrl {
        // The !! throws if the base_url resource does not parse as an http or https URL.
        return HttpUrl.parse(ConecteApplication.shared.getString(R.string.base_url))!!
    }

    internal fun provideLogInterceptor() : HttpLoggingInterceptor {
        val logInterceptor = HttpLoggingInterceptor()
        // BODY logs the headers and full bodies of each request and response.
        logInterceptor.level = HttpLoggingInterceptor.Level.BODY
        return logInterceptor
    }

    internal fun provideOkHttpClient(): OkHttpClient {
        val cacheDir = File(ConecteApplication.shared.cacheDir, "http")
        // Responses are cached in an http folder inside the app cache directory, up to
        // diskCacheSize bytes.
        val cache = Cache(cacheDir, diskCacheSize)
        return OkHttpClient.Builder()
                .cache(cache)
                .build()
    }

    internal fun provideApiClient(client: OkHttpClient, logInterceptor: HttpLoggingInterceptor): OkHttpClient {
        // newBuilder shares the base client's cache and settings. Only this derived client has the
        // log interceptor, and it is the client Retrofit uses.
        return client.newBuilder()
                .addInterceptor(logInterceptor)
                .build()
    }
}

/*
 * Declares one Retrofit GET that sends latitude, longitude and user agent as query parameters and
 * returns the reply as an Observable of String.
 */
package us.obdetix

import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {

    @GET("save_gps_server.asp")
    fun updateLocation(@Query("latitude") latitude: Double,
                       @Query("longitude") longitude: Double,
                       @Query("useragent") userAgent: String) : Observable<String>
}

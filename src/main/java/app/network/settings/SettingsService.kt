/*
 * Retrofit interface that fetches annotation settings from a caller-supplied URL as an RxJava
 * Single.
 */
package app.network.settings

import io.reactivex.rxjava3.core.Single
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Url

interface SettingsService {

    @GET
    @Headers("Content-Type:application/json")
    fun fetchSettings(@Url url: String): Single<AnnotationSettingsEntity>
}

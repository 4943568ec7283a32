/*
 * Retrofit API that fetches the language list from a caller-supplied full URL as an RxJava Single.
 */
package app.live.data

import io.reactivex.rxjava3.core.Single
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Url

interface LanguageService {

    @GET
    @Headers("Content-Type:application/json")
    fun fetchLanguages(@Url url: String): Single<LanguageListEntity>
}

package app.live.data

import l.a.a.b.h
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Url

interface LanguageService {

    @GET
    @Headers("Content-Type:application/json")
    fun fetchLanguages(@Url url: String): h<LanguageListEntity>
}

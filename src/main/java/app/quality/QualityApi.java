/*
 * Retrofit declaration that posts a wrapped set of service-quality tests to v1.7/serviceQualities,
 * with a use-case resource as the X-Authorization header, and returns a quality response.
 */
package app.quality;

import e.a.e.network.UsecaseResource;

import com.lanmezo.universal.quality.QualityOfService;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface QualityApi {

    @POST("v1.7/serviceQualities")
    Call<QualityOfService.ServiceQualityResponse> fetchQualities(
            @Header("X-Authorization") UsecaseResource resource,
            @Body QualityOfService.ServiceQualityWrapper tests
    );
}

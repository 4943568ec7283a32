package app.call;

import app.call.sharing.NetworkConnectorImpl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Each get() builds a new OkHttp client and Retrofit instance, so callers should keep the result.
 */
public final class RetrofitProvider implements Provider<NetworkConnectorImpl> {
    public final ContextHolder contextHolder;

    public RetrofitProvider(final ContextHolder contextHolder) {
        this.contextHolder = contextHolder;
    }

    @Override
    public NetworkConnectorImpl get() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // NONE level keeps request and response bodies and headers out of the device log.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        Gson gson = new GsonBuilder().create();
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();
        // Retrofit requires an absolute base URL; relative endpoint paths resolve against it. The
        // app's API-URL setting overrides it, as it does for ApiFactory.
        final String override = (String) Universal.instance.settings.apiBaseUrl().get();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(override != null && !override.isEmpty() ? override : "https://www.videocall.example")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .client(client)
                .build();

        return new NetworkConnectorImpl(retrofit);
    }
}

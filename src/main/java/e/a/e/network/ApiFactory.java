/*
 * Builds the shared networking stack as lazily created values: an OkHttpClient with a fixed
 * interceptor chain, a Moshi with custom and polymorphic adapters, and a Retrofit that combines
 * them with a scalar and a Moshi converter. createService derives service instances from that
 * Retrofit by swapping only the base URL, taken from the settings or from the environment. It
 * caches the per-environment instances in serviceCache.
 */
package e.a.e.network;

import android.text.TextUtils;

import app.agent.api.ArOverlayModel;
import app.agent.api.Integration;
import app.agent.api.Language;
import app.agent.api.OcrModel;
import app.agent.api.Location;
import app.agent.api.OfflineMediaUsecase;
import app.agent.api.Product;
import app.agent.api.Provider;
import app.agent.api.ProviderCustomization;
import app.call.Universal;
import app.support.LazyValue;

import com.lanmezo.universal.agent.Consent;
import com.lanmezo.universal.agent.Pincode;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.Environment;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory;
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public final class ApiFactory {

	public static final LazyValue<ScalarsConverterFactory> scalarConverterFactory = new LazyValue<ScalarsConverterFactory>() {
		@Override
		public ScalarsConverterFactory create() {
			return ScalarsConverterFactory.create();
		}
	};

	public static final LazyValue<LoggingInterceptor> modelConfig = new LazyValue<LoggingInterceptor>() {
		@Override
		public LoggingInterceptor create() {
			final LoggingInterceptor interceptor = new LoggingInterceptor();
			interceptor.level = LoggingInterceptor.Level.NONE;
			return interceptor;
		}
	};

	public static final LazyValue<OkHttpClient> okHttpClient = new LazyValue<OkHttpClient>() {
		@Override
		public OkHttpClient create() {

			final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

			// Interceptors from InterceptorRegistry are added first, and OkHttp runs application
			// interceptors in the order added, so they see each request before the four fixed ones
			// below.
			for (final Interceptor interceptor : InterceptorRegistry.interceptors) {
				clientBuilder.addInterceptor(interceptor);
			}

			clientBuilder.addInterceptor(new RequestIdInterceptor());
			clientBuilder.addInterceptor(new TimeoutInterceptor());
			clientBuilder.addInterceptor(new UserAgentInterceptor());
			// Added last, so on the way out it sees the request after the request-ID, timeout and
			// user-agent interceptors have run.
			clientBuilder.addInterceptor(ApiFactory.modelConfig.get());

			return clientBuilder.build();
		}
	};

	public static final LazyValue<Moshi> moshi = new LazyValue<Moshi>() {
		@Override
		public Moshi create() {

			final Moshi.Builder moshiBuilder = new Moshi.Builder();

			// Moshi asks factories in the order added, ahead of its built-in adapters, so these
			// four get the first chance at every type; Fallback and EnumDefault return null unless
			// their own qualifier is present.
			moshiBuilder.add(TypeAdapters.FACTORY);
			moshiBuilder.add(Fallback.factory);
			moshiBuilder.add(EnumDefault.factory);
			moshiBuilder.add(EnumAdapters.factory);

			// nullSafe makes a JSON null read as a null Date and a null Date write as JSON null.
			moshiBuilder.add(Date.class, new Rfc3339DateJsonAdapter().nullSafe());

			// The @ToJson and @FromJson methods of the use case adapter
			moshiBuilder.add(new Usecase.MultipleFormatsMultipartyAdapter());

			// The JSON "type" field picks the subtype; for example "products" reads as Product.
			// Unknown labels read as Identifiable.UNKNOWN.
			moshiBuilder.add(PolymorphicJsonAdapterFactory.of(Identifiable.class, "type")
					.withSubtype(Usecase.class, "usecases")
					.withSubtype(OfflineMediaUsecase.class, "offline-media-usecases")
					.withSubtype(Consent.class, "agent-consents")
					.withSubtype(ProviderCustomization.class, "provider-customizations")
					.withSubtype(ArOverlayModel.class, "ar-overlay-models")
					.withSubtype(OcrModel.class, "live-ocr-models")
					.withSubtype(Integration.class, "integrations")
					.withSubtype(Provider.class, "providers")
					.withSubtype(Product.class, "products")
					.withSubtype(Language.class, "languages")
					.withSubtype(Location.class, "locations")
					.withSubtype(Pincode.class, "pincodes")
					.withDefaultValue(Identifiable.UNKNOWN));

			return moshiBuilder.build();
		}
	};

	public static final LazyValue<MoshiConverterFactory> converterFactory = new LazyValue<MoshiConverterFactory>() {
		@Override
		public MoshiConverterFactory create() {
			// Uses the fully configured Moshi, so every adapter registered above applies to
			// request and response bodies.
			final Moshi moshiInstance = ApiFactory.moshi.get();
			return MoshiConverterFactory.create(moshiInstance);
		}
	};

	public static final LazyValue<Retrofit> retrofit = new LazyValue<Retrofit>() {
		@Override
		public Retrofit create() {
			final Retrofit.Builder builder = new Retrofit.Builder();
			// Default base URL only; createService always replaces it through newBuilder, keeping
			// the client and converters.
			builder.baseUrl(Environment.PROD.baseUrl());
			// Scalars comes first because Retrofit uses the first converter that accepts a type,
			// so String and primitive bodies go through it and other types fall to Moshi.
			builder.addConverterFactory(ApiFactory.scalarConverterFactory.get());
			builder.addConverterFactory(ApiFactory.converterFactory.get());
			final OkHttpClient client = ApiFactory.okHttpClient.get();
			builder.client(client);
			return builder.build();
		}
	};

	/**
	 * Maps an environment to a service class to its instance; filled only by createService on the
	 * path without a settings override.
	 */
	public static final Map<Environment, Map<Class<?>, Object>> serviceCache = new HashMap<>();

	/**
	 * Provides a Retrofit service for a type. A base URL set in the settings takes precedence
	 * and its services are not cached.
	 *
	 * @param klass Class to provide.
	 * @param environment Which environment service instance to create.
	 *
	 * @return Service instance.
	 */
	public static <T> T createService(final Class<T> klass, final Environment environment) {

		// A null or empty setting counts as unset, since TextUtils.isEmpty is true for both.
		final String baseUrl = (String) Universal.instance.settings.apiBaseUrl().get();

		if (!TextUtils.isEmpty(baseUrl)) {
			final Retrofit.Builder builder = retrofit.get().newBuilder();
			builder.baseUrl(baseUrl);
			return builder.build().create(klass);
		}

		Map<Class<?>, Object> m = serviceCache.get(environment);

		if (m == null) {
			m = new HashMap<>();
			serviceCache.put(environment, m);
		}

		// The cast holds because each entry stored under klass was created by create(klass) below.
		T instance = (T) m.get(klass);

		if (instance == null) {
			final Retrofit.Builder builder = retrofit.get().newBuilder();
			builder.baseUrl(environment.baseUrl());
			instance = builder.build().create(klass);
			m.put(klass, instance);
		}

		return instance;
	}

	public static LoggingInterceptor getModelConfig() {
		return modelConfig.get();
	}

}

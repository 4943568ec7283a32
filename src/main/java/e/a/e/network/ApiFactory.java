package e.a.e.network;

import android.text.TextUtils;

import e.b.a.util.StringUtils;
import app.agent.api.ArOverlayModel;
import app.agent.api.Integration;
import app.agent.api.Language;
import app.sdk.core.model.LiveOcrModel;
import app.sdk.core.model.Location;
import app.agent.api.OfflineMediaUsecase;
import app.agent.api.Product;
import app.agent.api.Provider;
import app.agent.api.ProviderCustomization;
import app.sdk.core.settings.Settings;
import app.support.LazyValue;

import com.lanmezo.universal.agent.Consent;
import com.lanmezo.universal.agent.Pincode;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.Environment;

import e.g.a.e0;
import e.g.a.g0;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import o.a0;
import o.d0;

import q.b0;

public final class ApiFactory {

	public static final LazyValue<q.h0.c.k_2> scalarConverterFactory = new LazyValue<q.h0.c.k_2>() {
		@Override
		public q.h0.c.k_2 create() {
			return new q.h0.c.k_2();
		}
	};

	/**
	 * The level starts at NONE, so nothing is logged until a caller raises it through
	 * getModelConfig.
	 */
	public static final LazyValue<LoggingInterceptor> modelConfig = new LazyValue<LoggingInterceptor>() {
		@Override
		public LoggingInterceptor create() {
			final LoggingInterceptor interceptor = new LoggingInterceptor();
			interceptor.level = LoggingInterceptor.Level.NONE;
			return interceptor;
		}
	};

	public static final LazyValue<d0> okHttpClient = new LazyValue<d0>() {
		@Override
		public d0 create() {

			final d0.a clientBuilder = new d0.a();

			// Application interceptors run in the order they are added, so the logging
			// interceptor, added last, sees the request as changed by all the others.
			for (final a0 interceptor : InterceptorProvider.interceptors) {
				clientBuilder.a(interceptor);
			}

			clientBuilder.a(new RequestIdInterceptor());
			clientBuilder.a(new TimeoutInterceptor());
			clientBuilder.a(new UserAgentInterceptor());
			clientBuilder.a(ApiFactory.modelConfig.get());

			return new d0(clientBuilder);
		}
	};

	public static final LazyValue<e0> moshi = new LazyValue<e0>() {
		@Override
		public e0 create() {

			final e0.a moshiBuilder = new e0.a();

			// Moshi asks factories in the order they are added and uses the first adapter that is
			// not null, so these come before later ones and before the built-in adapters.
			moshiBuilder.a(TypeAdapters.FACTORY);
			moshiBuilder.a(Fallback.factory);
			moshiBuilder.a(EnumDefault.factory);
			moshiBuilder.a(EnumAdapters.factory);

			final e.g.a.r<Date> dateAdapter = new e.g.a.h0.b().d();
			final List<e.g.a.r.a> builtInFactories = e0.d;
			// Date values use this one adapter, which is registered for exactly Date.class.
			moshiBuilder.a(new e.g.a.d0(Date.class, dateAdapter));

			// Collect the @ToJson and @FromJson methods of the use case adapter
			final Usecase.MultipleFormatsMultipartyAdapter usecaseAdapter = new Usecase.MultipleFormatsMultipartyAdapter();
			final ArrayList<e.g.a.a.b> toJsonMethods = new ArrayList<>();
			final ArrayList<e.g.a.a.b> fromJsonMethods = new ArrayList<>();

			// Walks up to Object so that annotated methods inherited from superclasses count as
			// well.
			for (Class<?> klass = Usecase.MultipleFormatsMultipartyAdapter.class; klass != Object.class; klass = klass.getSuperclass()) {
				for (final Method method : klass.getDeclaredMethods()) {
					if (method.isAnnotationPresent(g0.class)) {
						method.setAccessible(true);
						final Type returnType = method.getGenericReturnType();
						final Type[] parameterTypes = method.getGenericParameterTypes();
						final Annotation[][] parameterAnnotations = method.getParameterAnnotations();
						final e.g.a.a.b adapterMethod;
						// Streaming form: a writer, then the value, with a void return. Qualifiers
						// come from the value parameter's annotations.
						if (parameterTypes.length >= 2 && parameterTypes[0] == e.g.a.a0.class
								&& returnType == void.class && e.g.a.a.c(2, parameterTypes)) {
							final Set qualifiers = e.g.a.i0.b.f(parameterAnnotations[1]);
							adapterMethod = new e.g.a.b(parameterTypes[1], qualifiers, usecaseAdapter, method,
									parameterTypes.length, 2, true);
						} else {
							// Anything else must be the one-argument form that returns a converted
							// value.
							if (parameterTypes.length != 1 || returnType == void.class) {
								throw new IllegalArgumentException("Unexpected signature for " + method
										+ ".\n@ToJson method signatures may have one of the following structures:\n    <any access modifier> void toJson(JsonWriter writer, T value) throws <any>;\n    <any access modifier> void toJson(JsonWriter writer, T value, JsonAdapter<any> delegate, <any more delegates>) throws <any>;\n    <any access modifier> R toJson(T value) throws <any>;\n");
							}
							final Set<Annotation> noAnnotations = e.g.a.i0.b.a_4;
							final Set returnQualifiers = e.g.a.i0.b.f(method.getAnnotations());
							final Set qualifiers = e.g.a.i0.b.f(parameterAnnotations[0]);
							final boolean nullable = e.g.a.i0.b.d(parameterAnnotations[0]);
							adapterMethod = new e.g.a.c(parameterTypes[0], qualifiers, usecaseAdapter, method,
									parameterTypes.length, 1, nullable, parameterTypes, returnType, qualifiers,
									returnQualifiers);
						}
						// Two @ToJson methods for the same type and qualifiers are rejected rather
						// than letting one silently win.
						final e.g.a.a.b conflicting = e.g.a.a.b(toJsonMethods, adapterMethod.a, adapterMethod.b_4);
						if (conflicting != null) {
							throw new IllegalArgumentException(StringUtils.newBuilder("Conflicting @ToJson methods:\n    ")
									.append(conflicting.d).append("\n    ").append(adapterMethod.d).toString());
						}
						toJsonMethods.add(adapterMethod);
					}
					if (method.isAnnotationPresent(e.g.a.p_2.class)) {
						method.setAccessible(true);
						final Type returnType = method.getGenericReturnType();
						final Set<Annotation> noAnnotations = e.g.a.i0.b.a_4;
						final Set returnQualifiers = e.g.a.i0.b.f(method.getAnnotations());
						final Type[] parameterTypes = method.getGenericParameterTypes();
						final Annotation[][] parameterAnnotations = method.getParameterAnnotations();
						final e.g.a.a.b adapterMethod;
						// Streaming form: a reader first and a non-void return. Qualifiers come
						// from the method, because the result is the produced type.
						if (parameterTypes.length >= 1 && parameterTypes[0] == e.g.a.w.class
								&& returnType != void.class && e.g.a.a.c(1, parameterTypes)) {
							adapterMethod = new e.g.a.d(returnType, returnQualifiers, usecaseAdapter, method,
									parameterTypes.length, 1, true);
						} else {
							if (parameterTypes.length != 1 || returnType == void.class) {
								throw new IllegalArgumentException("Unexpected signature for " + method
										+ ".\n@FromJson method signatures may have one of the following structures:\n    <any access modifier> R fromJson(JsonReader jsonReader) throws <any>;\n    <any access modifier> R fromJson(JsonReader jsonReader, JsonAdapter<any> delegate, <any more delegates>) throws <any>;\n    <any access modifier> R fromJson(T value) throws <any>;\n");
							}
							final Set qualifiers = e.g.a.i0.b.f(parameterAnnotations[0]);
							final boolean nullable = e.g.a.i0.b.d(parameterAnnotations[0]);
							adapterMethod = new e.g.a.e_2(returnType, returnQualifiers, usecaseAdapter, method,
									parameterTypes.length, 1, nullable, parameterTypes, returnType, qualifiers,
									returnQualifiers);
						}
						// Two @FromJson methods for the same type and qualifiers are rejected.
						final e.g.a.a.b conflicting = e.g.a.a.b(fromJsonMethods, adapterMethod.a, adapterMethod.b_4);
						if (conflicting != null) {
							throw new IllegalArgumentException(StringUtils.newBuilder("Conflicting @FromJson methods:\n    ")
									.append(conflicting.d).append("\n    ").append(adapterMethod.d).toString());
						}
						fromJsonMethods.add(adapterMethod);
					}
				}
			}

			// The adapter must contribute at least one method, in either direction.
			if (toJsonMethods.isEmpty() && fromJsonMethods.isEmpty()) {
				throw new IllegalArgumentException(StringUtils.newBuilder("Expected at least one @ToJson or @FromJson method on ")
						.append(Usecase.MultipleFormatsMultipartyAdapter.class.getName()).toString());
			}

			moshiBuilder.a(new e.g.a.a(toJsonMethods, fromJsonMethods));

			// Resource subtypes, selected by their "type" label
			final List baseLabels = Collections.emptyList();
			final List baseSubtypes = Collections.emptyList();

			if (baseLabels.contains("usecases") || baseSubtypes.contains(Usecase.class)) {
				throw new IllegalArgumentException("Subtypes and labels must be unique.");
			}

			// Labels and subtypes are kept at matching positions. The messages below require each
			// label and each subtype to appear only once.
			final ArrayList usecaseLabels = new ArrayList<>(baseLabels);
			usecaseLabels.add("usecases");
			final ArrayList usecaseSubtypes = new ArrayList<>(baseSubtypes);
			usecaseSubtypes.add(Usecase.class);

			Objects.requireNonNull(OfflineMediaUsecase.class, "subtype == null");
			Objects.requireNonNull("offline-media-usecases", "label == null");

			if (usecaseLabels.contains("offline-media-usecases") || usecaseSubtypes.contains(OfflineMediaUsecase.class)) {
				throw new IllegalArgumentException("Subtypes and labels must be unique.");
			}

			final ArrayList labels = new ArrayList<>(usecaseLabels);
			labels.add("offline-media-usecases");
			final ArrayList subtypes = new ArrayList<>(usecaseSubtypes);
			subtypes.add(OfflineMediaUsecase.class);

			// The JSON "type" field picks the subtype; for example "products" reads as Product.
			final ResourceAdapterFactory resourceFactory = new ResourceAdapterFactory<>(Resource.class, "type", labels, subtypes, null, false)
					.withSubtype(Consent.class, "agent-consents")
					.withSubtype(ProviderCustomization.class, "provider-customizations")
					.withSubtype(ArOverlayModel.class, "ar-overlay-models")
					.withSubtype(LiveOcrModel.class, "live-ocr-models")
					.withSubtype(Integration.class, "integrations")
					.withSubtype(Provider.class, "providers")
					.withSubtype(Product.class, "products")
					.withSubtype(Language.class, "languages")
					.withSubtype(Location.class, "locations")
					.withSubtype(Pincode.class, "pincodes");

			final Resource defaultResource = Resource.DEFAULT;
			// Only this copy is registered. It has the same base type, label key, labels and
			// subtypes, and adds Resource.DEFAULT and true, so the chain above only gathers the
			// labels and subtypes.
			moshiBuilder.a(new ResourceAdapterFactory<>(resourceFactory.baseType, resourceFactory.labelKey,
					resourceFactory.labels, resourceFactory.subtypes, defaultResource, true));

			return new e0(moshiBuilder);
		}
	};

	public static final LazyValue<q.h0.b.a> converterFactory = new LazyValue<q.h0.b.a>() {
		@Override
		public q.h0.b.a create() {
			final e0 moshiInstance = ApiFactory.moshi.get();
			Objects.requireNonNull(moshiInstance, "moshi == null");
			return new q.h0.b.a(moshiInstance, false, false, false);
		}
	};

	public static final LazyValue<b0> retrofit = new LazyValue<b0>() {
		@Override
		public b0 create() {
			final b0.b builder = new b0.b();
			// Services that are not overridden replace this production URL with their
			// environment's URL in createService.
			builder.b(Environment.PROD.baseUrl());
			// Retrofit uses the first converter factory that accepts a type, so the scalar
			// converter is asked before the Moshi-based one.
			builder.a(ApiFactory.scalarConverterFactory.get());
			builder.a(ApiFactory.converterFactory.get());
			final d0 client = ApiFactory.okHttpClient.get();
			Objects.requireNonNull(client, "client == null");
			builder.b = client;
			return builder.c();
		}
	};

	/**
	 * Services are cached per environment, then per service class, and filled on first request by
	 * createService.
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

		// A null or empty setting means no override.
		final String baseUrl = (String) Settings.instance.apiBaseUrl().get();

		if (!TextUtils.isEmpty(baseUrl)) {
			// An override builds a fresh instance on every call, so a changed setting takes effect
			// on the next call.
			final b0.b builder = new b0.b(retrofit.get());
			builder.b(baseUrl);
			return builder.c().b(klass);
		}

		Map<Class<?>, Object> m = serviceCache.get(environment);

		if (m == null) {
			m = new HashMap<>();
			serviceCache.put(environment, m);
		}

		// The unchecked cast holds because each entry is stored under its own service class below.
		T instance = (T) m.get(klass);

		if (instance == null) {
			final b0.b builder = new b0.b(retrofit.get());
			builder.b(environment.baseUrl());
			instance = builder.c().b(klass);
			m.put(klass, instance);
		}

		return instance;
	}

	/**
	 * Callers can raise the logging level of the shared client through this interceptor.
	 */
	public static LoggingInterceptor getModelConfig() {
		return modelConfig.get();
	}

}

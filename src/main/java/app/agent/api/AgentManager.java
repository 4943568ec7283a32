/*
 * Persists the signed-in agent's session as JSON in SharedPreferences through a set of lazy
 * stores, talks to the remote API on that agent's behalf, and reacts to push messages delivered on
 * the shared event bus. fetchIdentity loads a SessionState from the server, and applyRegistration
 * writes it into the stores and posts the changed values on the bus. The pincode, unregister and
 * identity-update calls report back through the callback objects they are given. A 401 for the
 * current agent, a matching unregistration push, or an explicit unregister leads to clearSession,
 * which empties the stores and can reset the push token.
 */
package app.agent.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.Consent;
import com.lanmezo.universal.agent.Pincode;
import com.lanmezo.universal.agent.UnregistrationEvent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.agent.Usecases;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.fcm.FcmTokenUpdateEvent;
import com.lanmezo.universal.fcm.messages.AgentUnregistered;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.fcm.messages.Test;
import com.lanmezo.universal.internal.report.CaseReport;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.scenario.Scenario;

import com.squareup.moshi.Types;

import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import app.call.AppContext;
import app.call.Universal;
import app.universal.fcm.FcmManager;
import app.universal.fcm.FcmTokenRefresher;
import app.media.export.DirectoryCleaner;
import app.media.export.UploadScheduler;
import e.a.e.network.ApiCall;
import e.a.e.network.ApiFactory;
import e.a.e.network.ApiResponse;
import e.a.e.network.AuthHash;
import e.a.e.network.NoOpCallback;
import e.a.e.c0.report.CaseReportService;
import app.call.step.GuestReadyStep;
import app.support.FeatureFlag;
import app.support.LazyValue;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import app.eventbus.Subscribe;
import app.util.Logger2;

import net.midanex.sdk.Rtcc;

public class AgentManager implements ApiErrorHandler {

    /**
     * Tag used by logResponse, logFailure and the push handlers below.
     */
    public static final Logger2 LOG = Logger2.create("UNIVERSAL_AGENT", "UNIVERSAL_AGENT");

    /**
     * The application context is kept instead of the one passed in, so the manager does not hold
     * on to a short-lived component.
     */
    public final Context context;
    public final SessionPreferences sessionStorage;
    /**
     * Both flags are read once, at construction. The code, pincode and guest-ready push handlers
     * return early unless both are on.
     */
    public final boolean agentEnabled;
    public final boolean agentNotificationsEnabled;

    public AgentManager(Context context) {
        this.context = context.getApplicationContext();
        this.agentEnabled = FeatureFlag.AGENT.isEnabled(context);
        this.agentNotificationsEnabled = FeatureFlag.AGENT_NOTIFICATIONS.isEnabled(context);
        this.sessionStorage = new SessionPreferences(context, ApiFactory.moshi);
        // Registration is needed for the @Subscribe handlers to receive messages. The field
        // initializers below have already run by now, because Java runs them before the
        // constructor body.
        Rtcc.instance().bus().register(this);
    }

    /**
     * Stored under the "identity" key. If the JSON cannot be parsed, create() returns null, so
     * isRegistered() reports false until a new agent is set.
     */
    public final LazyValue<Agent> agentStore = new LazyValue<Agent>() {
        @Override public Agent create() {
            Agent agent = null;
            final String json = sessionStorage.preferences.getString("identity", null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    // The Moshi adapter returns Object, so the result is cast. A JSON "null"
                    // literal also yields null here.
                    agent = (Agent) sessionStorage.cache.get().adapter(Agent.class).fromJson(json);
                } catch (Exception e) {
                    // Keep the unreadable value aside under a backup key
                    sessionStorage.preferences.edit().putString("_identity", json).remove("identity").apply();
                    Universal.LOG.error(e);
                }
            }
            return agent;
        }

        @Override public void set(Agent value) {
            super.set(value);
            // Removing the key, rather than storing an empty string, makes a later create() return
            // null instead of attempting a parse.
            if (value == null) {
                sessionStorage.preferences.edit().remove("identity").apply();
            } else {
                final String json = sessionStorage.cache.get().adapter(Agent.class).toJson(value);
                sessionStorage.preferences.edit().putString("identity", json).apply();
            }
        }
    };
    public Agent getAgent() {
        return agentStore.get();
    }
    /**
     * Only presence is checked. The stored token is not validated against the server here.
     */
    public boolean isRegistered() {
        return agentStore.get() != null;
    }


    /**
     * Same pattern as agentStore, using the "code" key and moving a value that fails to parse to
     * "_code".
     */
    public final LazyValue<Code> codeStore = new LazyValue<Code>() {
        @Override public Code create() {
            Code code = null;
            final String json = sessionStorage.preferences.getString("code", null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    code = (Code) sessionStorage.cache.get().adapter(Code.class).fromJson(json);
                } catch (Exception e) {
                    sessionStorage.preferences.edit().putString("_code", json).remove("code").apply();
                    Universal.LOG.error(e);
                }
            }
            return code;
        }

        @Override public void set(Code value) {
            super.set(value);
            if (value == null) {
                sessionStorage.preferences.edit().remove("code").apply();
            } else {
                final String json = sessionStorage.cache.get().adapter(Code.class).toJson(value);
                sessionStorage.preferences.edit().putString("code", json).apply();
            }
        }
    };
    public Code getCode() {
        return codeStore.get();
    }

    /**
     * Types.newParameterizedType builds the List<Usecase> type, because Moshi needs the element
     * type to pick an adapter for a generic list.
     */
    public final LazyValue<List<Usecase>> usecasesStore = new LazyValue<List<Usecase>>() {
        @Override public List<Usecase> create() {
            List<Usecase> list = null;
            final String json = sessionStorage.preferences.getString("usecases", null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    final ParameterizedType type = Types.newParameterizedType(List.class, Usecase.class);
                    list = (List<Usecase>) sessionStorage.cache.get().adapter(type).fromJson(json);
                } catch (Exception e) {
                    Universal.LOG.error(e);
                    sessionStorage.preferences.edit().putString("_usecases", json).remove("usecases").apply();
                }
            }
            return list;
        }

        @Override public void set(List<Usecase> value) {
            super.set(value);
            if (value == null) {
                sessionStorage.preferences.edit().remove("usecases").apply();
            } else {
                final ParameterizedType type = Types.newParameterizedType(List.class, Usecase.class);
                final String json = sessionStorage.cache.get().adapter(type).toJson(value);
                sessionStorage.preferences.edit().putString("usecases", json).apply();
            }
        }
    };

    /**
     * The unmodifiable wrapper stops callers from changing the stored list through this getter.
     * The wrapper is a view, so it still reflects later changes to the underlying list. Null stays
     * null.
     */
    public List<Usecase> getUsecases() {
        final List<Usecase> usecases = usecasesStore.get();
        return usecases == null
                ? null
                : Collections.unmodifiableList(usecases);
    }

    /**
     * Returns true in two cases, and callers then drop the response. The first is when the stored
     * agent is no longer the instance the request was made for; for example, the session was
     * cleared while the call was in flight, so getAgent() is null and differs from the captured
     * agent. The second is a 401 for the current agent, in which case the whole session and the
     * push token are cleared first. Returns false otherwise.
     */
    public final boolean handleUnauthorized(Agent agent, Response<?> response) {
        // This is a reference comparison. applyRegistration stores back the same Agent instance it
        // mutates, so a refresh does not break the match.
        if (agent != getAgent()) {
            return true;
        }
        if (!response.isSuccessful()
                && response.raw().code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            clearSession(agent, true);
            return true;
        }
        return false;
    }

    /**
     * Filled from SessionState.offlineMediaUsecases by applyRegistration, under the
     * "offline-media-usecases" key.
     */
    public final LazyValue<List<OfflineMediaUsecase>> offlineMediaUsecasesStore = new LazyValue<List<OfflineMediaUsecase>>() {

        @Override
        public List<OfflineMediaUsecase> create() {
            List<OfflineMediaUsecase> list = null;
            final String json = sessionStorage.preferences.getString("offline-media-usecases", null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    final ParameterizedType type = Types.newParameterizedType(List.class, OfflineMediaUsecase.class);
                    list = (List<OfflineMediaUsecase>) sessionStorage.cache.get().adapter(type).fromJson(json);
                } catch (Exception e) {
                    Universal.LOG.error(e);
                    sessionStorage.preferences.edit().putString("_offline-media-usecases", json).remove("offline-media-usecases").apply();
                }
            }
            return list;
        }

        @Override
        public void set(List<OfflineMediaUsecase> value) {
            super.set(value);
            if (value == null) {
                sessionStorage.preferences.edit().remove("offline-media-usecases").apply();
            } else {
                final ParameterizedType type = Types.newParameterizedType(List.class, OfflineMediaUsecase.class);
                final String json = sessionStorage.cache.get().adapter(type).toJson(value);
                sessionStorage.preferences.edit().putString("offline-media-usecases", json).apply();
            }
        }
    };

    /**
     * A null consent is stored by removing the "consent" key, which applyRegistration does
     * whenever the server sends none.
     */
    public final LazyValue<Consent> consentStore = new LazyValue<Consent>() {

        @Override
        public Consent create() {
            Consent consent = null;
            final String json = sessionStorage.preferences.getString("consent", null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    consent = (Consent) sessionStorage.cache.get().adapter(Consent.class).fromJson(json);
                } catch (Exception e) {
                    sessionStorage.preferences.edit().putString("_consent", json).remove("consent").apply();
                    Universal.LOG.error(e);
                }
            }
            return consent;
        }

        @Override
        public void set(Consent value) {
            super.set(value);
            if (value == null) {
                sessionStorage.preferences.edit().remove("consent").apply();
            } else {
                final String json = sessionStorage.cache.get().adapter(Consent.class).toJson(value);
                sessionStorage.preferences.edit().putString("consent", json).apply();
            }
        }
    };

    /**
     * Filled from SessionState.sessions, under the "provider_customizations" key.
     */
    public final LazyValue<List<ProviderCustomization>> providerCustomizationsStore
            = new LazyValue<List<ProviderCustomization>>() {
        @Override
        public List<ProviderCustomization> create() {
            List<ProviderCustomization> list = null;
            final String json = sessionStorage.preferences.getString("provider_customizations", null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    final ParameterizedType type = Types.newParameterizedType(List.class, ProviderCustomization.class);
                    list = (List<ProviderCustomization>) sessionStorage.cache.get().adapter(type).fromJson(json);
                } catch (Exception e) {
                    Universal.LOG.error(e);
                    sessionStorage.preferences.edit().putString("_provider_customizations", json).remove("provider_customizations").apply();
                }
            }
            return list;
        }

        @Override
        public void set(List<ProviderCustomization> value) {
            super.set(value);
            if (value == null) {
                sessionStorage.preferences.edit().remove("provider_customizations").apply();
            } else {
                final ParameterizedType type = Types.newParameterizedType(List.class, ProviderCustomization.class);
                final String json = sessionStorage.cache.get().adapter(type).toJson(value);
                sessionStorage.preferences.edit().putString("provider_customizations", json).apply();
            }
        }
    };

    /**
     * Filled from SessionState.ocrModels, under the "ocr_short_model" key.
     */
    public final LazyValue<List<OcrModel>> ocrShortModelStore
            = new LazyValue<List<OcrModel>>() {
        @Override
        public List<OcrModel> create() {
            List<OcrModel> list = null;
            final String json = sessionStorage.preferences.getString("ocr_short_model", null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    final ParameterizedType type = Types.newParameterizedType(List.class, OcrModel.class);
                    list = (List<OcrModel>) sessionStorage.cache.get().adapter(type).fromJson(json);
                } catch (Exception e) {
                    Universal.LOG.error(e);
                    sessionStorage.preferences.edit().putString("_ocr_short_model", json).remove("ocr_short_model").apply();
                }
            }
            return list;
        }

        @Override
        public void set(List<OcrModel> value) {
            super.set(value);
            if (value == null) {
                sessionStorage.preferences.edit().remove("ocr_short_model").apply();
            } else {
                final ParameterizedType type = Types.newParameterizedType(List.class, OcrModel.class);
                final String json = sessionStorage.cache.get().adapter(type).toJson(value);
                sessionStorage.preferences.edit().putString("ocr_short_model", json).apply();
            }
        }
    };

    /**
     * Filled from SessionState.integrations, under the "integration_scopes" key.
     */
    public final LazyValue<List<Integration>> integrationScopesStore
            = new LazyValue<List<Integration>>() {
        @Override
        public List<Integration> create() {
            List<Integration> list = null;
            final String json = sessionStorage.preferences.getString("integration_scopes", null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    final ParameterizedType type = Types.newParameterizedType(List.class, Integration.class);
                    list = (List<Integration>) sessionStorage.cache.get().adapter(type).fromJson(json);
                } catch (Exception e) {
                    Universal.LOG.error(e);
                    sessionStorage.preferences.edit().putString("_integration_scopes", json).remove("integration_scopes").apply();
                }
            }
            return list;
        }

        @Override
        public void set(List<Integration> value) {
            super.set(value);
            if (value == null) {
                sessionStorage.preferences.edit().remove("integration_scopes").apply();
            } else {
                final ParameterizedType type = Types.newParameterizedType(List.class, Integration.class);
                final String json = sessionStorage.cache.get().adapter(type).toJson(value);
                sessionStorage.preferences.edit().putString("integration_scopes", json).apply();
            }
        }
    };

    public final AtomicBoolean inFlight = new AtomicBoolean();

    /**
     * With no stored agent this returns without touching the callback. Otherwise the current
     * Firebase token is sent to the server inside an identity update. The callback travels inside
     * the TokenRegistration, and FcmTokenCallback receives that registration together with the new
     * token.
     */
    public void registerFcmToken(final ApiErrorHandler callback) {
        Objects.requireNonNull(callback, "[callback] must not be null");

        final Agent agent = getAgent();
        if (agent == null) {
            return;
        }

        // getInstanceId() is asynchronous. The listeners attached below receive the result.
        final FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
        final Task<InstanceIdResult> task = instance.getInstanceId();

        final OnSuccessListener<InstanceIdResult> onSuccess = new TokenRegistration(callback, agent) {
            @Override
            public void onSuccess(InstanceIdResult prev) {

                final String token = prev.getToken();
                // Reads the previously registered token; the value is not used
                agent.getFcmToken();

                // PushConfig is built from the context and then has its fcmToken overwritten with
                // the fresh token.
                final Identity.PushConfig pushConfig = new Identity.PushConfig(context);
                pushConfig.fcmToken = token;

                // Only the push configuration is sent; every other identity attribute stays null.
                final Identity identity = new Identity(pushConfig);

                // updateIdentity reads getAgent() again, so if the session was cleared in the
                // meantime it cancels instead of sending.
                updateIdentity(identity, new FcmTokenCallback(this, token));
            }
        };
        // Both listeners run on the main thread, so the success path calls updateIdentity from the
        // UI thread.
        final Executor executor = TaskExecutors.MAIN_THREAD;
        task.addOnSuccessListener(executor, onSuccess);
        task.addOnFailureListener(executor, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failures are ignored
            }
        });
    }

    /**
     * The push token registration of one agent; FcmTokenCallback reads the handler, the agent and
     * the manager it was made with.
     */
    public abstract class TokenRegistration implements OnSuccessListener<InstanceIdResult> {
        /**
         * The handler to report to. The agent is the one captured when registration started, which
         * may differ from the stored agent by the time the result arrives.
         */
        public final ApiErrorHandler handler;
        public final Agent agent;
        /**
         * Captures the enclosing manager, so code holding only the registration can reach it.
         */
        public final AgentManager manager = AgentManager.this;

        public TokenRegistration(ApiErrorHandler handler, Agent agent) {
            this.handler = handler;
            this.agent = agent;
        }
    }

    /**
     * With no agent, this cancels with an empty UsecaseListRequest. Otherwise it fetches the
     * identity, applies the returned SessionState, and calls execute with the freshly stored use
     * cases, consent and code. Every failure path goes to cancel, carrying the call result when
     * there is one.
     */
    public void fetchIdentity(final UsecaseRequests callback) {
        final Agent agent = getAgent();
        if (agent == null) {
            callback.cancel(new UsecaseRequests.UsecaseListRequest());
            return;
        }

        // The auth hash comes from getAgent() again, not from the captured agent. Both are
        // normally the same instance.
        final AuthHash authHash = createAgentToken();
        final ApiService api = apiFor(agent);

        final Call<ApiResponse<Identity>> call = api.getIdentity(authHash);
        call.enqueue(new Callback<ApiResponse<Identity>>() {

            @Override
            public void onResponse(Call<ApiResponse<Identity>> call,
                                   Response<ApiResponse<Identity>> response) {

                logResponse(call, response);

                final ApiCall.ApiCallback<ApiResponse<Identity>> result
                        = ApiCall.ApiCallback.success(call, response);

                // Because of short-circuiting, a 401 has already cleared the session by the time
                // cancel is called.
                if (handleUnauthorized(agent, response) || !response.isSuccessful()) {
                    callback.cancel(new UsecaseRequests.UsecaseListRequest(result));
                    return;
                }

                // A successful HTTP response can still yield no SessionState, and that case is
                // treated as a failure.
                SessionState sessionState = SessionState.fromResponse(response.body());

                if (sessionState == null) {
                    callback.cancel(new UsecaseRequests.UsecaseListRequest(result));
                    return;
                }

                // This must run before execute, so that getUsecases(), consentStore and getCode()
                // below return the values just received instead of the old ones.
                applyRegistration(AgentManager.this, sessionState, agent);

                callback.execute(new UsecaseRequests.UsecaseSelectRequest(
                        result,
                        agent,
                        getUsecases(),
                        consentStore.get(),
                        getCode()
                ));

                // Push token re-registration is started only after the caller has been notified,
                // and only when the token actually differs.
                if (hasFcmTokenChanged()) {
                    registerFcmToken(AgentManager.this);
                }
            }

            @Override public void onFailure(Call<ApiResponse<Identity>> call, Throwable e) {
                logFailure(call, e);
                callback.cancel(new UsecaseRequests.UsecaseListRequest(
                        ApiCall.ApiCallback.failure(call, e)
                ));
            }
        });
    }

    /**
     * Returns true only when Firebase currently has a non-empty token that differs from the one
     * saved on the agent. For example, saved "a" and current "b" gives true; saved null and
     * current "b" gives true; a current empty or null token gives false; no agent gives false.
     */
    public boolean hasFcmTokenChanged() {
        final Agent agent = getAgent();
        if (agent == null) {
            return false;
        }

        final String previousFcmToken = agent.getFcmToken();
        final String currentFcmToken = Universal.instance.fcmManager.getToken();

        return !TextUtils.isEmpty(currentFcmToken)
                && !TextUtils.equals(previousFcmToken, currentFcmToken);
    }

    /**
     * Revokes the agent's token on the server, then clears the local session whatever the outcome.
     * Completion is reported through callback.cancel with a ConsentSubmitRequest. With no agent,
     * execute is called with a ConsentCancelRequest instead.
     */
    public void unregister(final ConsentRequests callback) {
        final Agent agent = getAgent();
        if (agent == null) {
            callback.execute(new ConsentRequests.ConsentCancelRequest());
            return;
        }

        final String token = agent.getToken();
        final ApiService api = apiFor(agent);
        // The raw agent token is passed here, not an AuthHash as the other calls use.
        api.deleteAuthorizationToken(token).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                logResponse(call, response);
                onCallFinish(call, response, null);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable e) {
                logFailure(call, e);
                onCallFinish(call, null, e);
            }

            // The same code runs on success, on HTTP error and on network failure. The local
            // sign-out therefore never depends on the server being reachable, and the throwable
            // tells callers which case occurred.
            public final void onCallFinish(Call<Void> call, Response<Void> response, Throwable throwable) {
                clearSession(agent, true);
                callback.cancel(new ConsentRequests.ConsentSubmitRequest(
                        new ApiCall.ApiCallback<>(call, response, throwable)
                ));
            }
        });
    }

    /**
     * Fetches one pincode by id and wraps it in a Code. A missing agent, a stale or 401 response,
     * a non-2xx status or an empty body all end in onPincodeFailure.
     */
    public void fetchPincode(String id, final PincodeCallbacks callbacks) {
        Objects.requireNonNull(id, "[id] must not be null");

        final Agent agent = getAgent();
        if (agent == null) {
            callbacks.onPincodeFailure(new PincodeCallbacks.PincodeFailure());
            return;
        }

        final ApiService api = apiFor(agent);
        final AuthHash authHash = createAgentToken();
        api.getPincode(authHash, id).enqueue(new Callback<ApiResponse<Pincode>>() {
            @Override
            public void onResponse(Call<ApiResponse<Pincode>> call,
                                   Response<ApiResponse<Pincode>> response) {
                logResponse(call, response);

                final ApiCall.ApiCallback<ApiResponse<Pincode>> result
                        = ApiCall.ApiCallback.success(call, response);

                if (!handleUnauthorized(agent, response) && response.isSuccessful()) {
                    final Pincode pincode = ApiResponse.getData(response.body());
                    if (pincode == null) {
                        callbacks.onPincodeFailure(new PincodeCallbacks.PincodeFailure(result));
                        return;
                    }

                    final Code code = new Code(pincode);
                    final Code current = getCode();
                    // The stored code is replaced here only when the fetched code isSameAs the
                    // current one. In that case the local resent and deleted flags are carried
                    // over, so a refresh does not reset them. A different code is only handed to
                    // the callback, and the push handlers store it themselves.
                    if (code.isSameAs(current)) {
                        if (current != null && code.isSameAs(current)) {
                            code.resent = current.resent;
                            code.deleted = current.deleted;
                        }
                        codeStore.set(code);
                        Rtcc.instance().bus().post(code);
                    }
                    callbacks.onPincodeResult(new PincodeCallbacks.PincodeResult(result, code));
                    return;
                }
                callbacks.onPincodeFailure(new PincodeCallbacks.PincodeFailure(result));
            }

            @Override
            public void onFailure(Call<ApiResponse<Pincode>> call, Throwable e) {
                logFailure(call, e);
                callbacks.onPincodeFailure(new PincodeCallbacks.PincodeFailure(
                        ApiCall.ApiCallback.failure(call, e)
                ));
            }
        });
    }

    /**
     * Asks the server to delete the pincode, then marks the code deleted locally whether the call
     * succeeded or failed.
     */
    public void deleteCode(final Code code, final CodeCallbacks callbacks) {
        Objects.requireNonNull(code, "[code] must not be null");
        Objects.requireNonNull(callbacks, "[callback] must not be null");

        final Agent agent = getAgent();
        if (agent == null) {
            callbacks.notifyCodeFailed(new CodeCallbacks.CodeFailure(code));
            return;
        }

        final AuthHash authHash = createAgentToken();
        final ApiService api = apiFor(agent);
        final Call<Void> call = api.deletePincode(authHash, code.value);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                logResponse(call, response);
                // The return value is not needed, because onCallFinish runs either way. The call
                // is still made so that a 401 clears the session.
                handleUnauthorized(agent, response);
                onCallFinish(call, response, null);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable e) {
                LOG.error(e);
                onCallFinish(call, null, e);
            }

            public final void onCallFinish(Call<Void> call, Response<Void> response, Throwable throwable) {
                // The flag is set on the caller's instance first. If that exact instance is
                // stored, it is persisted with the flag. Then, if the stored code is the same
                // pincode, the store is emptied and the code is posted, so listeners see deleted
                // set to true.
                code.deleted = true;
                if (getCode() == code) {
                    codeStore.set(code);
                }
                if (code.isSameAs(getCode())) {
                    codeStore.set(null);
                    Rtcc.instance().bus().post(code);
                }
                // notifyCodeSent is used for failures too. The ApiCallback carries the throwable
                // or response so receivers can tell the outcomes apart.
                callbacks.notifyCodeSent(new CodeCallbacks.CodeResult(new ApiCall.ApiCallback<>(call, response, throwable), code));
            }
        });
    }

    /**
     * Sends the identity wrapped in an ApiResponse with a null second argument. On success,
     * execute receives the whole response body. A missing agent, a stale or 401 response, a
     * non-2xx status or a network error all go to cancel.
     */
    public final void updateIdentity(Identity identity, final ProductRequests callback) {
        Objects.requireNonNull(identity, "[identity] must not be null");
        Objects.requireNonNull(callback, "[callback] must not be null");

        final Agent agent = getAgent();
        if (agent == null) {
            callback.cancel(new ProductRequests.ProductListRequest());
            return;
        }

        final ApiService api = apiFor(agent);
        final AuthHash authHash = createAgentToken();

        final Call<ApiResponse<Identity>> call = api.updateIdentity(authHash, new ApiResponse<>(identity, null));

        call.enqueue(new Callback<ApiResponse<Identity>>() {
            @Override
            public void onResponse(
                    Call<ApiResponse<Identity>> call,
                    Response<ApiResponse<Identity>> response) {

                logResponse(call, response);

                if (handleUnauthorized(agent, response) || !response.isSuccessful()) {
                    callback.cancel(new ProductRequests.ProductListRequest(ApiCall.ApiCallback.success(call, response)));
                    return;
                }

                callback.execute(
                        new ProductRequests.ProductSelectRequest(
                                ApiCall.ApiCallback.success(call, response),
                                response.body()
                        ));
            }

            @Override public void onFailure(Call<ApiResponse<Identity>> call, Throwable e) {
                logFailure(call, e);
                callback.cancel(new ProductRequests.ProductListRequest(ApiCall.ApiCallback.failure(call, e)));
            }
        });
    }

    /**
     * Mutates the agent in place from the identity and included resources, then writes each store
     * in turn. It posts the agent, the consent when present, a Usecases event, and the code when
     * present. Passing null fields from the SessionState clears the matching stores.
     */
    public static void applyRegistration(AgentManager manager, SessionState sessionState, Agent agent) {

        agent.updateFromUser(sessionState.identity);

        agent.updateFromIncluded(sessionState.resources);
        // The agent is stored before anything is posted, so bus listeners that call getAgent() see
        // the updated copy.
        manager.agentStore.set(agent);

        Rtcc.instance().bus().post(agent);

        final Consent consent = sessionState.consent;

        // Storing null here removes any saved consent. Only a non-null consent is posted.
        manager.consentStore.set(consent);
        if (consent != null) {
            Rtcc.instance().bus().post(consent);
        }

        manager.arOverlayModelsStore.set(sessionState.cards);

        final List<Usecase> usecases = sessionState.usecases;
        manager.usecasesStore.set(usecases);
        // The event is posted even when the list is null, so listeners also learn when use cases
        // were removed.
        Rtcc.instance().bus().post(new Usecases(usecases));

        manager.providerCustomizationsStore.set(sessionState.sessions);

        manager.offlineMediaUsecasesStore.set(sessionState.offlineMediaUsecases);

        manager.ocrShortModelStore.set(sessionState.ocrModels);

        manager.integrationScopesStore.set(sessionState.integrations);

        final Code prev = manager.codeStore.get();
        final Code code = sessionState.code;

        // When the server returns the same pincode as the one already stored, the local resent and
        // deleted flags are copied onto the new instance before it replaces the old one.
        if (code != null
                && code.isSameAs(prev)
                && prev != null
                && code.isSameAs(prev)) {
            code.resent = prev.resent;
            code.deleted = prev.deleted;
        }

        // A null code from the server removes the stored code, and nothing is posted for it.
        manager.codeStore.set(code);
        if (code != null) {
            Rtcc.instance().bus().post(code);
        }
    }

    public final ApiService apiFor(Agent agent) {
        return apiForEnvironment(agent.getEnv());
    }

    /**
     * A null environment falls back to PROD. The service comes from ApiFactory.createService for
     * that environment.
     */
    public final ApiService apiForEnvironment(Environment environment) {
        if (environment == null) {
            environment = Environment.PROD;
        }

        return ApiFactory.createService(ApiService.class, environment);
    }

    /**
     * Reads the configured default and falls back to PROD when it is unset.
     */
    public final Environment getDefaultEnvironment() {
        final Environment environment = Universal.instance.settings.defaultEnvironment().get();
        return environment == null ? Environment.PROD : environment;
    }

    /**
     * Uses the agent stored at call time. With no agent, the AuthHash is built with a null token.
     */
    public final AuthHash createAgentToken() {
        final Agent agent = getAgent();
        final String agentToken = agent != null ? agent.getToken() : null;
        return new AuthHash(agentToken);
    }

    /**
     * Writes the method, the URL, and the HTTP status code and message in brackets, for example a
     * GET followed by [401 Unauthorized].
     */
    public static void logResponse(Call<?> call, Response<?> response) {
        final Request request = call.request();
        LOG.verbose(request.method() + " " + request.url() + " [" + response.raw().code() + " " + response.raw().message() + "]");
    }

    /**
     * Same shape as logResponse, with the exception message in place of the status, logged at
     * error level together with the throwable.
     */
    public static void logFailure(Call<?> call, Throwable e) {
        final Request request = call.request();
        LOG.error(request.method() + " " + request.url() + " [" + e.getMessage() + "]", e);
    }

    /**
     * Not a bus subscriber, so it is invoked directly. It records AGENT_CALL_ACCEPTED in the case
     * report and starts a Scenario built from the message when a GuestReadyStep can be built.
     */
    public void onGuestReadyAccepted(GuestReady message) {
        LOG.debug("onGuestReadyAccepted() called with: message = [%s]", message);

        // The notification is cancelled before the agent check, so it is removed even when no
        // agent is signed in.
        UniversalNotification.GUEST_READY.cancel(context.getApplicationContext(), message);

        final Agent agent = getAgent();
        if (agent == null) {
            return;
        }

        CaseReport report = new CaseReport(CaseReport.Data.State.AGENT_CALL_ACCEPTED);
        AppContext.reportCase(agent, message, report);

        final GuestReadyStep step = GuestReadyStep.fromGuestReady(message);
        if (step == null) {
            return;
        }
        final Scenario scenario = new Scenario(step);
        Universal.start(scenario);
    }

    /**
     * Like the accept path, the scenario starts only when a step can be built from the message.
     */
    public void onGuestReadyDenied(GuestReady message) {
        LOG.debug("onGuestReadyDenied() called with: message = [%s]", message);

        UniversalNotification.GUEST_READY.cancel(context.getApplicationContext(), message);

        final Agent agent = getAgent();
        if (agent == null) {
            return;
        }

        // The only difference from the accept path is the case state reported,
        // AGENT_CALL_DECLINED.
        CaseReport report = new CaseReport(CaseReport.Data.State.AGENT_CALL_DECLINED);
        AppContext.reportCase(agent, message, report);

        final GuestReadyStep step = GuestReadyStep.fromGuestReady(message);
        if (step == null) {
            return;
        }
        final Scenario scenario = new Scenario(step);
        Universal.start(scenario);
    }

    /**
     * Clears the session and the push token only when the message matches the stored agent. With
     * no agent, nothing happens; with another agent's message, a warning is logged.
     */
    @Subscribe
    public void onAgentUnregistered(AgentUnregistered message) {
        final Agent agent = getAgent();
        if (agent == null) {
            return;
        }
        final boolean matchesAgent = message.matchesAgent(agent);
        if (!matchesAgent) {
            LOG.warn("Invalid [%s]", "agent-unregistered");
            return;
        }
        clearSession(agent, true);
    }

    /**
     * Fetches the new pincode and stores it unconditionally on success, replacing any stored code
     * even when it is a different pincode. Failures are dropped silently.
     */
    @Subscribe
    public void onCodeCreated(com.lanmezo.universal.fcm.messages.Code$Created message) {
        final Agent agent = getAgent();
        if (!agentEnabled
                || !agentNotificationsEnabled
                || agent == null) {
            return;
        }

        fetchPincode(message.getId(), new PincodeCallbacks() {
            @Override public void onPincodeFailure(PincodeCallbacks.PincodeFailure failure) {}

            @Override public void onPincodeResult(PincodeCallbacks.PincodeResult result) {
                final Code current = result.code;
                codeStore.set(current);
                Rtcc.instance().bus().post(current);
            }
        });
    }

    /**
     * Acts only when the stored code's value equals the message id. It then marks the stored
     * instance deleted, clears the store and posts that instance.
     */
    @Subscribe
    public void onCodeDestroyed(com.lanmezo.universal.fcm.messages.Code$Destroyed message) {
        final Agent agent = getAgent();
        if (!agentEnabled
                || !agentNotificationsEnabled
                || agent == null) {
            return;
        }

        final Code prev = getCode();
        if (prev == null) {
            LOG.warn("Unknown [%s], no [code] available", "pincode-destroyed");
            return;
        }
        if (!TextUtils.equals(prev.value, message.getId())) {
            LOG.warn("Invalid [%s], expecting pincode [%s] but got [%s]",
                    "pincode-destroyed",
                    prev.value,
                    message.getId());
            return;
        }

        // The flag is set before the store is cleared, so the posted object carries deleted set to
        // true even though it is no longer stored.
        prev.deleted = true;
        codeStore.set(null);

        Rtcc.instance().bus().post(prev);
    }

    /**
     * Same as onCodeCreated, except that the fetched code is flagged resent before it is stored
     * and posted.
     */
    @Subscribe
    public void onCodeResent(com.lanmezo.universal.fcm.messages.Code$Resent message) {
        final Agent agent = getAgent();
        if (!agentEnabled
                || !agentNotificationsEnabled
                || agent == null) {
            return;
        }

        fetchPincode(message.getId(), new PincodeCallbacks() {
            @Override public void onPincodeFailure(PincodeCallbacks.PincodeFailure failure) {}

            @Override public void onPincodeResult(PincodeCallbacks.PincodeResult result) {
                final Code current = result.code;
                current.resent = true;

                codeStore.set(current);
                Rtcc.instance().bus().post(current);
            }
        });
    }

    /**
     * Shows a test notification whenever an agent is registered. Unlike the other push handlers,
     * the feature flags are not checked here.
     */
    @Subscribe
    public void onFcmTest(Test message) {
        final Agent agent = getAgent();
        if (agent == null) {
            return;
        }

        UniversalNotification.PING.show(context, message);
    }

    /**
     * Re-registers only when hasFcmTokenChanged() holds. That check also covers the case with no
     * agent, which returns false.
     */
    @Subscribe
    public void onFcmTokenUpdateEvent(FcmTokenUpdateEvent event) {
        if (!hasFcmTokenChanged()) {
            return;
        }

        registerFcmToken(this);
    }

    /**
     * The message must pass every check in turn: both flags on, an agent present, a stored code,
     * the code not deleted, the same pincode value, and the same use case. Only then is the case
     * report updated and the notification possibly shown.
     */
    @Subscribe
    public void onGuestReady(GuestReady message) {
        final Agent agent = getAgent();
        if (!agentEnabled
                || !agentNotificationsEnabled
                || agent == null) {
            return;
        }

        final Code code = getCode();
        if (code == null) {
            if (LOG.enabled) {
                Log.e(LOG.tag, "Unknown [guest-ready], no [code] available");
            }
            return;
        }
        if (code.deleted) {
            if (LOG.enabled) {
                Log.e(LOG.tag, "Invalid [guest-ready], [code] is deleted");
            }
            return;
        }
        if (!message.getPincode().equals(code.value)) {
            LOG.warn("Invalid [guest-ready], expecting pincode [%s] but got [%s]",
                    code.value,
                    message.getPincode());
            return;
        }

        // The message carries a numeric id that is compared as text. For example, 42 becomes "42"
        // and must equal code.usecaseId exactly.
        if (!String.valueOf(message.getUsecaseId()).equals(code.usecaseId)) {
            LOG.warn("Invalid [guest-ready], expecting usecaseId [%s] but got [%d]",
                    code.usecaseId,
                    message.getUsecaseId());
            return;
        }

        String existingCaseReport = code.caseReportId;
        String newCaseReport = message.getCaseReportId();
        // The id is replaced only by a different, non-empty one. For example, stored "r1" with
        // incoming "r2" updates the id; incoming null or "" keeps "r1".
        boolean updateCaseReport = !TextUtils.equals(existingCaseReport, newCaseReport)
                && !TextUtils.isEmpty(newCaseReport);

        if (updateCaseReport) {
            LOG.info("Updating case report id [%s] -> [%s]", existingCaseReport, newCaseReport);

            code.caseReportId = newCaseReport;
            codeStore.set(code);
        }

        CaseReportService caseReportService = AppContext.getCaseReportService(agent.getEnv());
        AuthHash agentAuthHash = new AuthHash(agent.getToken());
        CaseReport caseReport = new CaseReport(CaseReport.Data.State.GUEST_READY_NOTIFICATION);

        // The outcome is ignored through NoOpCallback. The update is sent before the in-call
        // check, so the case report is updated even when no notification is shown.
        caseReportService.updateUserCaseReport(agentAuthHash, message.getCaseReportId(), caseReport)
                .enqueue(new NoOpCallback<>());

        // During an active call, the notification is suppressed, but the checks and the case
        // report update above have already run.
        if (Rtcc.instance().call().call != null) {
            if (LOG.enabled) {
                Log.e(LOG.tag, "GuestReady received but a call is in progress, ignoring... ");
            }
            return;
        }

        UniversalNotification.GUEST_READY.show(context, message);
    }

    /**
     * Filled from SessionState.cards by applyRegistration, under the "ar_overlay_models" key.
     * Unlike the other stores, this field is not final.
     */
    public LazyValue<List<ArOverlayModel>> arOverlayModelsStore = new LazyValue<List<ArOverlayModel>>() {

        @Override
        public List<ArOverlayModel> create() {
            List<ArOverlayModel> list = null;
            final String json = sessionStorage.preferences.getString("ar_overlay_models", null);
            if (!TextUtils.isEmpty(json)) {
                try {
                    final ParameterizedType type = Types.newParameterizedType(List.class, ArOverlayModel.class);
                    list = (List<ArOverlayModel>) sessionStorage.cache.get().adapter(type).fromJson(json);
                } catch (Exception e) {
                    Universal.LOG.error(e);
                    sessionStorage.preferences.edit().putString("_ar_overlay_models", json).remove("ar_overlay_models").apply();
                }
            }
            return list;
        }

        @Override
        public void set(List<ArOverlayModel> newValue) {
            super.set(newValue);
            if (newValue == null) {
                sessionStorage.preferences.edit().remove("ar_overlay_models").apply();
            } else {
                final ParameterizedType type = Types.newParameterizedType(List.class, ArOverlayModel.class);
                final String json = sessionStorage.cache.get().adapter(type).toJson(newValue);
                sessionStorage.preferences.edit().putString("ar_overlay_models", json).apply();
            }
        }
    };

    /**
     * Empties the session stores, starts a background DirectoryCleaner thread, optionally drops
     * the cached push token and starts a refresh, and finally posts an UnregistrationEvent when an
     * agent was given.
     */
    public final void clearSession(Agent agent, boolean clearToken) {
        // Clearing the agent first makes getAgent() return null. In-flight callbacks then fail the
        // identity check in handleUnauthorized and drop their results.
        agentStore.set(null);
        codeStore.set(null);
        usecasesStore.set(null);
        consentStore.set(null);
        providerCustomizationsStore.set(null);
        offlineMediaUsecasesStore.set(null);
        ocrShortModelStore.set(null);
        integrationScopesStore.set(null);
        final UploadScheduler uploadScheduler = Universal.instance.notifications;
        // The cleaner gets its own thread and is not awaited, so clearSession returns before the
        // cleanup finishes.
        new Thread(new DirectoryCleaner(uploadScheduler)).start();
        if (clearToken) {
            final FcmManager fcmManager = Universal.instance.fcmManager;
            final Logger2 fcmLog = FcmManager.LOG;
            if (fcmLog.debugEnabled) {
                Log.d(fcmLog.tag, "invalidate()");
            }
            // The cached token is nulled before the refresher is queued on AsyncTask's executor,
            // so a new token is obtained in the background.
            fcmManager.tokenStoreCache.get().set(null);
            AsyncTask.execute(new FcmTokenRefresher(fcmManager));
        }
        // Receivers get the agent that was signed out, because the store is already empty by this
        // point.
        if (agent != null) {
            Rtcc.instance().bus().post(new UnregistrationEvent(agent));
        }
    }
}

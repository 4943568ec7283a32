/*
 * Retrofit callback for fetching one usecase while a GuestReadyStep waits. Unauthorized replies,
 * HTTP errors, empty bodies and transport failures all unbind and then cancel that step. When a
 * usecase arrives, it replaces cached copies that have the same id and then moves the step
 * forward. A builder is made from the step's config and the usecase, and a call subcomponent
 * yields a RoomView. The step then either completes at once with a consent step or, when the room
 * is live, waits for the first value from the room's muted stream that passes AgentBooleanFilter.
 */
package app.agent.api;

import android.text.TextUtils;

import app.call.AppContext;
import app.call.DaggerCallComponent;
import app.call.SpokenLanguagesProvider;
import app.call.StartState;
import app.call.step.AgentBooleanFilter;
import app.call.step.ConsentStep;
import app.call.step.GuestReadyStep;
import app.call.step.StepResultCallback;
import e.a.e.network.ApiResponse;
import app.session.state.UsecaseBuilder;
import app.room.RoomView;
import app.live.data.LiveTranslationEntity;

import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.scenario.Step;

import io.reactivex.rxjava3.internal.functions.Functions;

import java.util.List;
import java.util.Locale;

import net.midanex.sdk.Rtcc;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UsecaseCallback implements Callback<ApiResponse<Usecase>>
{
    public final AgentManager service;

    public final Agent agent;

    /**
     * Must be a GuestReadyStep, because every path casts it.
     */
    public final HeaderProvider listener;

    public UsecaseCallback(AgentManager service, Agent agent, HeaderProvider listener)
    {
        this.service = service;

        this.agent = agent;

        this.listener = listener;
    }

    @Override
    public void onResponse(Call<ApiResponse<Usecase>> call, Response<ApiResponse<Usecase>> response)
    {
        AgentManager.logResponse(call, response);

        if (this.service.handleUnauthorized(agent, response))
        {
            Step queryStep = (GuestReadyStep) this.listener;
            queryStep.unbind();
            queryStep.cancel();
            return;
        }

        if (response.isSuccessful())
        {
            ApiResponse<Usecase> apiResponse = response.body();
            Usecase usecase = ApiResponse.getData(apiResponse);
            if (usecase == null)
            {
                Step queryStep = (GuestReadyStep) this.listener;
                queryStep.unbind();
                queryStep.cancel();
            }
            else
            {
                boolean changed = false;
                // The cached list is changed in place with set(i, ...) and written back to the
                // store only when some entry was replaced. An empty or absent cache is left as it
                // is.
                List<Usecase> usecases = this.service.usecasesStore.get();
                if (usecases != null && !usecases.isEmpty())
                {
                    // Each cached entry with the same id is replaced in place; the new
                    // object is what gets posted.
                    for (int i = 0; i < usecases.size(); i++)
                    {
                        Usecase u = usecases.get(i);
                        if (u != null && TextUtils.equals(usecase.id, u.id))
                        {
                            usecases.set(i, usecase);
                            Rtcc.instance().bus().post(usecase);
                            changed = true;
                        }
                    }
                }
                if (changed)
                {
                    this.service.usecasesStore.set(usecases);
                }

                GuestReadyStep queryStep = (GuestReadyStep) this.listener;
                UsecaseBuilder usecaseBuilder = new UsecaseBuilder(queryStep.config, usecase);
                StartState state = AppContext.getCurrent();
                // The translation entity is created with every field null, and the role is always
                // Host.
                LiveTranslationEntity translationEntity = new LiveTranslationEntity(null, null, null, null, null, null, null, null, null, null, null);
                RoomView.Role key = RoomView.Role.Host;
                // The tag joins the language and the country with a dash, for example "en-US"; a
                // locale with no country gives "en-".
                RoomView.LocaleLanguage localeLanguage = new RoomView.LocaleLanguage(Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
                String baseUrl = usecaseBuilder.getEnvironment().baseUrl();

                // AppContext.getCurrent() must return a StartState that is also a
                // SpokenLanguagesProvider, and the component it returns must be a
                // CallSubcomponentImpl, or these casts throw.
                DaggerCallComponent.CallSubcomponentImpl component = (DaggerCallComponent.CallSubcomponentImpl) ((SpokenLanguagesProvider) state).spokenLanguages(translationEntity, key, localeLanguage, baseUrl);
                RoomView roomView = component.getComponent();

                if(roomView.isLive()) {
                    // take(1) ends the subscription after the first value that passes the filter,
                    // and StepResultCallback receives that value along with the step and the
                    // builder. Errors go to RxJava's missing-error consumer, and completion does
                    // nothing.
                    roomView.observeMuted()
                            .filter(AgentBooleanFilter.INSTANCE)
                            .take(1)
                            .subscribe(new StepResultCallback(queryStep, usecaseBuilder),
                                       Functions.ON_ERROR_MISSING,
                                       Functions.EMPTY_ACTION);
                }
                else {
                    queryStep.succeed(ConsentStep.createStep(usecaseBuilder));
                }
            }
        }
        else
        {
            Step queryStep = (GuestReadyStep) this.listener;
            queryStep.unbind();
            queryStep.cancel();
        }
    }

    @Override
    public void onFailure(Call<ApiResponse<Usecase>> call, Throwable throwable)
    {
        AgentManager.logFailure(call, throwable);

        Step queryStep = (GuestReadyStep) this.listener;
        queryStep.unbind();
        queryStep.cancel();
    }
}

/*
 * Holds a drawing-tool configuration as one immutable ConfigState and publishes the interaction
 * mode it implies. Each public setter pushes an Action onto the actions subject, and the store
 * runs every action through reducer to get the next ConfigState and an optional follow-up effect.
 * A ParseAction does not change state. Its ParseEffect reads the request's JSON with Gson into an
 * AnnotationRequestResponse and wraps it in an UpdateAction, whose mode string selects which
 * driven fields the reducer overwrites. The store's state stream is mapped to a ModeState chosen
 * by writeMode and then by drivenMode or standaloneMode, and that mapped stream is exposed through
 * getState.
 */
package app.draw.mode;

import app.annotation.AnnotationView.AnnotationRequest;
import app.annotation3.Color2;
import app.annotation3.AnnotationScale;
import app.annotation3.ResourceId;
import app.optional.Optional;
import app.reducer.Action;
import app.reducer.Checks;
import app.reducer.EffectSource;
import app.reducer.NeverEffect;
import app.quality.rules.ViewUtilsKt;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

/**
 * None of the setters touch ConfigState directly, so every change to the configuration passes
 * through reducer as an Action.
 */
public final class ConfigPresenter implements DrawModeController {

    /**
     * A PublishSubject sends items only to observers subscribed at that moment and keeps no
     * history, so an action pushed before anything subscribes is not replayed.
     */
    public final Subject<Action> actions;

    /**
     * Built in the constructor from the initial ConfigState, the actions subject and reducer; its
     * state stream is the source that the constructor maps into state.
     */
    public final Checks<ConfigState> store;

    /**
     * Takes the previous state-and-effect pair and one action and returns the next pair. Only the
     * state half of the input is read, so the previous effect is dropped. The next effect is a
     * ParseEffect for a ParseAction and NeverEffect.INSTANCE for every other action.
     */
    public final Function3<Checks<ConfigState>, Pair<ConfigState, ? extends EffectSource>, Action, Pair<ConfigState, EffectSource>> reducer =
            new Function3<Checks<ConfigState>, Pair<ConfigState, ? extends EffectSource>, Action, Pair<ConfigState, EffectSource>>() {
                @Override
                public Pair<ConfigState, EffectSource> invoke(Checks<ConfigState> $receiver,
                                                              Pair<ConfigState, ? extends EffectSource> stateAndEffect,
                                                              Action action) {
                    Pair<ConfigState, EffectSource> copyWith;
                    Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
                    Intrinsics.checkParameterIsNotNull(stateAndEffect, "<name for destructuring parameter 0>");
                    Intrinsics.checkParameterIsNotNull(action, "action");
                    ConfigState configState = (ConfigState) stateAndEffect.getFirst();
                    // Update, capability and mode actions each rebuild the state through
                    // copyWith$default. A ParseAction, or any other Action type, matches none of
                    // these branches and passes configState through unchanged.
                    if (action instanceof UpdateAction) {
                        ConfigPresenter configPresenter = ConfigPresenter.this;
                        AnnotationRequestResponse configuration = ((UpdateAction) action).getConfiguration();
                        Objects.requireNonNull(configPresenter);

                        String mode = configuration.getMode();
                        // A null mode string is switched on as an empty string. An
                        // unrecognised string matches no case and leaves the state unchanged.
                        switch (mode != null ? mode : "") {
                            // Mask 1903 clears bits 16 and 128, so only drivenDrawColor and
                            // drivenMode are replaced. For example, a color string in params gives
                            // a new Color2 built from it, and absent params or a null color keep
                            // the current drivenDrawColor.
                            case "draw": {
                                AnnotationRequestResponse.Parameters params =
                                        configuration.getParams();
                                ToolType toolType = ToolType.Draw;
                                String color = params != null ? params.getColor() : null;
                                configState =
                                        ConfigState.copyWith$default(configState, null, null, null, null, color != null
                                                ? new Color2(color)
                                                : configState.drivenDrawColor, null, null, toolType, null, null, null, 1903);
                                break;
                            }
                            case "pointer": {
                                AnnotationRequestResponse.Parameters params =
                                        configuration.getParams();
                                // Color, resource id and scale each fall back to the current value
                                // on their own, so an update that carries only a color leaves the
                                // pointer's resource id and scale as they were.
                                Color2 drivenPointerColor =
                                        (params != null ? params.getColor() : null) != null
                                                ? new Color2(params.getColor())
                                                : configState.drivenPointerColor;
                                ResourceId drivenPointerResourceId =
                                        params != null && params.getResourceId() != null
                                                ? new ResourceId(params.getResourceId().intValue())
                                                : configState.drivenPointerResourceId;
                                // The incoming scale is multiplied by eight before it is wrapped.
                                // For example, a scale of 5 produces new AnnotationScale(40), and
                                // a missing scale keeps drivenPointerScale. A very large scale
                                // would overflow int in this multiplication.
                                AnnotationScale drivenPointerScale =
                                        (params != null ? params.getScale() : null) != null
                                                ? new AnnotationScale(params.getScale().intValue() * 8)
                                                : configState.drivenPointerScale;
                                ToolType toolType = ToolType.Pointer;
                                // Mask 1905 clears bits 2, 4, 8 and 128, so the pointer color,
                                // resource id, scale and drivenMode are replaced and the other
                                // seven fields are kept.
                                configState =
                                        ConfigState.copyWith$default(configState, null, drivenPointerColor, drivenPointerResourceId, drivenPointerScale, null, null, null, toolType, null, null, null, 1905);
                                break;
                            }
                            case "drop": {
                                AnnotationRequestResponse.Parameters params =
                                        configuration.getParams();
                                ToolType toolType = ToolType.Drop;
                                // Only color and resource id are read for a drop. Like the pointer
                                // case, each of them falls back independently when params or that
                                // field is null.
                                Color2 drivenDropColor =
                                        (params != null ? params.getColor() : null) != null
                                                ? new Color2(params.getColor())
                                                : configState.drivenDropColor;
                                // Mask 1823 clears bits 32, 64 and 128, so drivenDropColor,
                                // drivenDropResourceId and drivenMode take the arguments.
                                configState =
                                        ConfigState.copyWith$default(configState, null, null, null, null, null, drivenDropColor, params != null && params.getResourceId() != null ? new ResourceId(params.getResourceId().intValue()) : configState.drivenDropResourceId, toolType, null, null, null, 1823);
                                break;
                            }
                            // Mask 1919 clears only bit 128, so drivenMode changes and every
                            // stored driven color, resource id and scale is kept. A later update
                            // that omits params can therefore bring back the earlier values.
                            case "none":
                                configState =
                                        ConfigState.copyWith$default(configState, null, null, null, null, null, null, null, ToolType.None, null, null, null, 1919);
                                break;
                        }
                    } else if (action instanceof SetCapabilityAction) {
                        ConfigPresenter configPresenter = ConfigPresenter.this;
                        WriteMode capability = ((SetCapabilityAction) action).getCapability();
                        Objects.requireNonNull(configPresenter);
                        // Mask 2046 clears only bit 1, so writeMode is the sole field taken from
                        // the arguments.
                        configState =
                                ConfigState.copyWith$default(configState, capability, null, null, null, null, null, null, null, null, null, null, 2046);
                    } else if (action instanceof SetModeAction) {
                        ConfigPresenter configPresenter = ConfigPresenter.this;
                        DrawKind mode2 = ((SetModeAction) action).getMode();
                        Objects.requireNonNull(configPresenter);
                        // Mask 1023 clears only bit 1024, so standaloneMode is the sole field
                        // replaced. The driven fields are untouched.
                        configState =
                                ConfigState.copyWith$default(configState, null, null, null, null, null, null, null, null, null, null, mode2, 1023);
                    }
                    // This test stands apart from the chain above, so a ParseAction always
                    // produces a ParseEffect, while its state half stays as it was.
                    if (action instanceof ParseAction) {
                        copyWith = new Pair<>(configState, new ParseEffect(((ParseAction) action).getRequest()));
                    } else {
                        copyWith = new Pair<>(configState, NeverEffect.INSTANCE);
                    }
                    return copyWith;
                }
            };

    /**
     * Immutable snapshot of both the driven and the standalone tool settings. Every change
     * produces a new instance through copyWith. Only the two standalone colors must be non-null,
     * and every other field may stay null until an action sets it.
     */
    public static final class ConfigState {
        public final AnnotationScale drivenPointerScale;
        public final DrawKind standaloneMode;

        public final Color2 drivenDropColor;
        public final ResourceId drivenDropResourceId;
        public final ToolType drivenMode;
        public final ResourceId drivenPointerResourceId;
        public final Color2 standaloneDrawDropColor;
        public final Color2 standalonePointerColor;

        public final WriteMode writeMode;

        public final Color2 drivenDrawColor;

        public final Color2 drivenPointerColor;

        /**
         * The resource ids and the scale contribute their value and percentage rather than their
         * own hashCode. Keep this in step with equals if those types change.
         */
        public final int hashCode() {
            // i stays 0 when standaloneMode is null, so a missing mode adds nothing to the final
            // sum.
            int i = 0;
            WriteMode writeMode = this.writeMode;
            int hashCode = (writeMode != null ? writeMode.hashCode() : 0) * 31;
            Color2 annotationColor = this.drivenPointerColor;
            // Each step multiplies the running total by 31 before adding the next field, so the
            // result depends on field order. The order here follows equals, and any null field
            // contributes 0.
            int hashCode2 =
                    (((((hashCode + (annotationColor != null ? annotationColor.hashCode() : 0)) * 31) + (this.drivenPointerResourceId != null ? this.drivenPointerResourceId.value : 0)) * 31) + (this.drivenPointerScale != null ? this.drivenPointerScale.percentage : 0)) * 31;
            Color2 annotationColor2 = this.drivenDrawColor;
            int hashCode3 =
                    (((((((hashCode2 + (annotationColor2 != null ? annotationColor2.hashCode() : 0)) * 31) + (this.drivenDropColor != null ? this.drivenDropColor.hashCode() : 0)) * 31) + (this.drivenDropResourceId != null ? this.drivenDropResourceId.value : 0)) * 31) + (this.drivenMode != null ? this.drivenMode.hashCode() : 0)) * 31;
            Color2 annotationColor3 = this.standalonePointerColor;
            int hashCode4 =
                    (((hashCode3 + (annotationColor3 != null ? annotationColor3.hashCode() : 0)) * 31) + (this.standaloneDrawDropColor != null ? this.standaloneDrawDropColor.hashCode() : 0)) * 31;
            DrawKind drawKind = this.standaloneMode;
            if (drawKind != null) {
                i = drawKind.hashCode();
            }
            return hashCode4 + i;
        }

        /**
         * The label printed is Configurations, not the class name, so search logs for that word.
         */
        public final String toString() {
            return "Configurations(writeMode=" + this.writeMode + ", drivenPointerColor=" + this.drivenPointerColor + ", drivenPointerResourceId=" + this.drivenPointerResourceId + ", drivenPointerScale=" + this.drivenPointerScale + ", drivenDrawColor=" + this.drivenDrawColor + ", drivenDropColor=" + this.drivenDropColor + ", drivenDropResourceId=" + this.drivenDropResourceId + ", drivenMode=" + this.drivenMode + ", standalonePointerColor=" + this.standalonePointerColor + ", standaloneDrawDropColor=" + this.standaloneDrawDropColor + ", standaloneMode=" + this.standaloneMode + ")";
        }

        /**
         * Null-safe comparison of all eleven fields through Intrinsics.areEqual. Two null fields
         * count as equal, and a null against a non-null value does not.
         */
        public final boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof ConfigState) {
                    ConfigState configState = (ConfigState) obj;
                    if (Intrinsics.areEqual(this.writeMode, configState.writeMode) &&
                            Intrinsics.areEqual(this.drivenPointerColor, configState.drivenPointerColor) &&
                            Intrinsics.areEqual(this.drivenPointerResourceId, configState.drivenPointerResourceId) &&
                            Intrinsics.areEqual(this.drivenPointerScale, configState.drivenPointerScale) &&
                            Intrinsics.areEqual(this.drivenDrawColor, configState.drivenDrawColor) &&
                            Intrinsics.areEqual(this.drivenDropColor, configState.drivenDropColor) &&
                            Intrinsics.areEqual(this.drivenDropResourceId, configState.drivenDropResourceId) &&
                            Intrinsics.areEqual(this.drivenMode, configState.drivenMode) &&
                            Intrinsics.areEqual(this.standalonePointerColor, configState.standalonePointerColor) &&
                            Intrinsics.areEqual(this.standaloneDrawDropColor, configState.standaloneDrawDropColor) &&
                            Intrinsics.areEqual(this.standaloneMode, configState.standaloneMode)) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return true;
        }

        /**
         * Rejects a null standalonePointerColor or standaloneDrawDropColor and accepts null for
         * every other field.
         */
        public ConfigState(WriteMode writeMode, Color2 drivenPointerColor,
                           ResourceId drivenPointerResourceId,
                           AnnotationScale drivenPointerScale, Color2 drivenDrawColor, Color2 drivenDropColor,
                           ResourceId drivenDropResourceId, ToolType drivenMode, Color2 standalonePointerColor,
                           Color2 standaloneDrawDropColor, DrawKind standaloneMode) {
            Intrinsics.checkParameterIsNotNull(standalonePointerColor, "standalonePointerColor");
            Intrinsics.checkParameterIsNotNull(standaloneDrawDropColor, "standaloneDrawDropColor");
            this.writeMode = writeMode;
            this.drivenPointerColor = drivenPointerColor;
            this.drivenPointerResourceId = drivenPointerResourceId;
            this.drivenPointerScale = drivenPointerScale;
            this.drivenDrawColor = drivenDrawColor;
            this.drivenDropColor = drivenDropColor;
            this.drivenDropResourceId = drivenDropResourceId;
            this.drivenMode = drivenMode;
            this.standalonePointerColor = standalonePointerColor;
            this.standaloneDrawDropColor = standaloneDrawDropColor;
            this.standaloneMode = standaloneMode;
        }

        // Each set bit in the mask keeps the current value of the matching field instead of the argument.
        public static ConfigState copyWith$default(ConfigState configState, WriteMode writeMode2,
                                                   Color2 annotationColor, ResourceId resourceId, AnnotationScale annotationScale, Color2 annotationColor2, Color2 annotationColor3, ResourceId resourceId2, ToolType toolType, Color2 annotationColor4, Color2 annotationColor5, DrawKind drawKind, int i) {
            // With every bit set, the mask 2047 would keep all eleven current values. Each branch
            // below either reads the field from configState or takes the argument, so the
            // arguments at set bits are ignored, which is why callers pass null in those slots.
            WriteMode writeMode3;
            Color2 annotationColor6;
            ResourceId resourceId3;
            AnnotationScale annotationScale2;
            Color2 annotationColor7;
            Color2 annotationColor8;
            ResourceId resourceId4;
            ToolType toolType2;
            Color2 annotationColor9;
            Color2 annotationColor10;
            DrawKind drawKind2;
            if ((i & 1) != 0) {
                writeMode3 = configState.writeMode;
            } else {
                writeMode3 = writeMode2;
            }
            if ((i & 2) != 0) {
                annotationColor6 = configState.drivenPointerColor;
            } else {
                annotationColor6 = annotationColor;
            }
            if ((i & 4) != 0) {
                resourceId3 = configState.drivenPointerResourceId;
            } else {
                resourceId3 = resourceId;
            }
            if ((i & 8) != 0) {
                annotationScale2 = configState.drivenPointerScale;
            } else {
                annotationScale2 = annotationScale;
            }
            if ((i & 16) != 0) {
                annotationColor7 = configState.drivenDrawColor;
            } else {
                annotationColor7 = annotationColor2;
            }
            if ((i & 32) != 0) {
                annotationColor8 = configState.drivenDropColor;
            } else {
                annotationColor8 = annotationColor3;
            }
            if ((i & 64) != 0) {
                resourceId4 = configState.drivenDropResourceId;
            } else {
                resourceId4 = resourceId2;
            }
            if ((i & 128) != 0) {
                toolType2 = configState.drivenMode;
            } else {
                toolType2 = toolType;
            }
            if ((i & 256) != 0) {
                annotationColor9 = configState.standalonePointerColor;
            } else {
                annotationColor9 = annotationColor4;
            }
            if ((i & 512) != 0) {
                annotationColor10 = configState.standaloneDrawDropColor;
            } else {
                annotationColor10 = annotationColor5;
            }
            if ((i & 1024) != 0) {
                drawKind2 = configState.standaloneMode;
            } else {
                drawKind2 = drawKind;
            }
            // Routing through copyWith keeps the non-null checks on the two standalone colors. A
            // mask that clears bit 256 or 512 must therefore supply a non-null color.
            return configState.copyWith(writeMode3, annotationColor6, resourceId3, annotationScale2,
                    annotationColor7, annotationColor8, resourceId4, toolType2, annotationColor9,
                    annotationColor10, drawKind2);
        }

        /**
         * Builds a new ConfigState from all eleven values and leaves the receiver unchanged. Null
         * is allowed except for the two standalone colors.
         */
        public final ConfigState copyWith(WriteMode writeMode, Color2 drivenPointerColor,
                                          ResourceId drivenPointerResourceId, AnnotationScale drivenPointerScale,
                                          Color2 drivenDrawColor, Color2 drivenDropColor,
                                          ResourceId drivenDropResourceId, ToolType drivenMode,
                                          Color2 standalonePointerColor, Color2 standaloneDrawDropColor,
                                          DrawKind standaloneMode) {
            Intrinsics.checkParameterIsNotNull(standalonePointerColor, "standalonePointerColor");
            Intrinsics.checkParameterIsNotNull(standaloneDrawDropColor, "standaloneDrawDropColor");
            return new ConfigState(writeMode, drivenPointerColor, drivenPointerResourceId, drivenPointerScale, drivenDrawColor, drivenDropColor, drivenDropResourceId, drivenMode, standalonePointerColor, standaloneDrawDropColor, standaloneMode);
        }

    }

    /**
     * Carries a parsed configuration into the reducer. Its mode string decides which driven fields
     * change, and equality and hashCode rely only on that configuration.
     */
    public static final class UpdateAction implements Action {

        public final AnnotationRequestResponse configuration;

        public final boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof UpdateAction) {
                    UpdateAction updateAction = (UpdateAction) obj;
                    if (Intrinsics.areEqual(this.configuration, updateAction.configuration)) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return true;
        }

        public final int hashCode() {
            AnnotationRequestResponse annotationRequestResponse = this.configuration;
            return annotationRequestResponse != null ? annotationRequestResponse.hashCode() : 0;
        }

        public final String toString() {
            // Logged as Update rather than the class name.
            return "Update(configuration=" + this.configuration + ")";
        }

        public UpdateAction(AnnotationRequestResponse configuration) {
            Intrinsics.checkParameterIsNotNull(configuration, "configuration");
            this.configuration = configuration;
        }

        public final AnnotationRequestResponse getConfiguration() {
            return this.configuration;
        }
    }

    /**
     * Replaces standaloneMode. The ModeState built from it applies only while writeMode is in its
     * ordinal-1 branch.
     */
    public static final class SetModeAction implements Action {

        public final DrawKind mode;

        public final boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof SetModeAction) {
                    SetModeAction setModeAction = (SetModeAction) obj;
                    if (Intrinsics.areEqual(this.mode, setModeAction.mode)) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return true;
        }

        public final int hashCode() {
            DrawKind drawKind = this.mode;
            return drawKind != null ? drawKind.hashCode() : 0;
        }

        public final String toString() {
            // Logged as SetStandaloneMode.
            return "SetStandaloneMode(mode=" + this.mode + ")";
        }

        public SetModeAction(DrawKind mode) {
            Intrinsics.checkParameterIsNotNull(mode, "mode");
            this.mode = mode;
        }

        public final DrawKind getMode() {
            return this.mode;
        }
    }

    /**
     * Replaces writeMode. Until one of these actions is reduced, writeMode is null and the mapped
     * state holds no ModeState.
     */
    public static final class SetCapabilityAction implements Action {

        public final WriteMode capability;

        public final boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof SetCapabilityAction) {
                    SetCapabilityAction setCapabilityAction = (SetCapabilityAction) obj;
                    if (Intrinsics.areEqual(this.capability, setCapabilityAction.capability)) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return true;
        }

        public final int hashCode() {
            WriteMode writeMode = this.capability;
            return writeMode != null ? writeMode.hashCode() : 0;
        }

        public final String toString() {
            // Logged as SetUpdateCapability.
            return "SetUpdateCapability(capability=" + this.capability + ")";
        }

        public SetCapabilityAction(WriteMode capability) {
            Intrinsics.checkParameterIsNotNull(capability, "capability");
            this.capability = capability;
        }

        public final WriteMode getCapability() {
            return this.capability;
        }
    }

    /**
     * Wraps a raw AnnotationRequest. The reducer keeps the state as it is and answers this action
     * with a ParseEffect.
     */
    public static final class ParseAction implements Action {

        public final AnnotationRequest request;

        public final boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof ParseAction) {
                    ParseAction parseAction = (ParseAction) obj;
                    if (Intrinsics.areEqual(this.request, parseAction.request)) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return true;
        }

        public final int hashCode() {
            AnnotationRequest annotationRequest = this.request;
            return annotationRequest != null ? annotationRequest.hashCode() : 0;
        }

        public final String toString() {
            return "Parse(request=" + this.request + ")";
        }

        public ParseAction(AnnotationRequest request) {
            Intrinsics.checkParameterIsNotNull(request, "request");
            this.request = request;
        }

        public final AnnotationRequest getRequest() {
            return this.request;
        }
    }

    /**
     * Turns an AnnotationRequest into an UpdateAction by parsing its jsonValue. A Gson instance
     * with default settings is created for each effect.
     */
    public static final class ParseEffect implements EffectSource {

        public final AnnotationRequest request;
        public final Gson gson;

        @Override
        public Single<Action> effect() {
            // Parsing runs inside map, so a JSON error or a null result thrown there reaches the
            // subscriber as an error of the Single and produces no UpdateAction.
            Single<Action> single = Single.just(this.request)
                    .map(new Function<AnnotationRequest, Action>() {
                        @Override
                        public Action apply(AnnotationRequest it) {
                            // Gson returns null for a null or empty JSON string. The check on the
                            // next line then throws instead of passing null into UpdateAction.
                            Object fromJson = ParseEffect.this.gson.fromJson(it.jsonValue, AnnotationRequestResponse.class);
                            Intrinsics.checkExpressionValueIsNotNull(fromJson, "gson.fromJson(it.jsonVal…uestResponse::class.java)");
                            return new UpdateAction((AnnotationRequestResponse) fromJson);
                        }
                    });
            Intrinsics.checkExpressionValueIsNotNull(single, "Single.just(request)\n   …tResponse::class.java)) }");
            return single;
        }

        public ParseEffect(AnnotationRequest request) {
            Intrinsics.checkParameterIsNotNull(request, "request");
            this.request = request;
            this.gson = new GsonBuilder().create();
        }
    }

    /**
     * Rejects a null initialPointerColor. This color seeds both standalone colors, so the state's
     * two non-null fields are filled from the start.
     */
    public ConfigPresenter(Color2 initialPointerColor) {
        Intrinsics.checkParameterIsNotNull(initialPointerColor, "initialPointerColor");
        PublishSubject<Action> subject = PublishSubject.create();
        Intrinsics.checkExpressionValueIsNotNull(subject, "PublishSubject.create()");
        this.actions = subject;
        // Every driven field, writeMode and standaloneMode start as null, so the first mapped
        // value holds no ModeState.
        ConfigState configState = new ConfigState(null, null, null, null, null, null, null, null, initialPointerColor, initialPointerColor, null);
        Single<ConfigState> initialState = Single.just(configState);
        Intrinsics.checkExpressionValueIsNotNull(initialState, "Single.just(\n           …l\n            )\n        )");
        // The store receives the initial state, the actions subject and reducer. The remaining
        // arguments are passed exactly as they appear here.
        this.store = new Checks<>(initialState, this.actions, this.reducer, null, false, 24);
        // Maps each ConfigState to an Optional ModeState. writeMode picks the branch, and the
        // matching tool fields decide whether an interaction mode can be built.
        Observable<Optional<ModeState>> m = this.store.getState().map(new Function<ConfigState, Optional<ModeState>>() {
            @Override
            public Optional<ModeState> apply(ConfigState configState) {
                ModeState modeState;
                WriteMode writeMode = configState.writeMode;
                InteractionMode interactionMode = null;
                // A null writeMode skips every branch and ends in an Optional holding null.
                if (writeMode != null) {
                    ConfigPresenter configPresenter = ConfigPresenter.this;
                    Intrinsics.checkExpressionValueIsNotNull(configState, "configuration");
                    Objects.requireNonNull(configPresenter);
                    WriteMode writeMode2 = configState.writeMode;
                    if (writeMode2 != null) {
                        // Ordinal 0 selects a driven mode through drivenMode, and ordinal 1
                        // selects a standalone mode through standaloneMode. Any other ordinal
                        // throws inside map, which sends an error down the state stream.
                        switch (writeMode2.ordinal()) {
                            case 0:
                                ToolType drivenMode = configState.drivenMode;
                                if (drivenMode != null) {
                                    // Ordinal 0 leaves interactionMode null. Ordinals 1, 2 and 3
                                    // build pointer, draw and drop modes only when all the fields
                                    // they need are set. A null drivenMode also leaves it null.
                                    switch (drivenMode.ordinal()) {
                                        case 0:
                                            break;
                                        // A drop mode needs both the color and the resource id. If
                                        // either is null, the result is a ModeState without an
                                        // interaction mode.
                                        case 3:
                                            Color2 drivenDropColor =
                                                    configState.drivenDropColor;
                                            if (drivenDropColor != null) {
                                                ResourceId drivenDropResourceId =
                                                        configState.drivenDropResourceId;
                                                if (drivenDropResourceId != null) {
                                                    interactionMode =
                                                            new InteractionMode.DrivenDropMode(drivenDropColor, drivenDropResourceId);
                                                    break;
                                                }
                                            }
                                            break;
                                        case 2:
                                            Color2 drivenDrawColor =
                                                    configState.drivenDrawColor;
                                            if (drivenDrawColor != null) {
                                                interactionMode =
                                                        new InteractionMode.DrivenDrawMode(drivenDrawColor);
                                                break;
                                            }
                                            break;
                                        // A pointer mode needs color, resource id and scale all
                                        // present, so an update that only ever supplied a color
                                        // yields no pointer mode.
                                        case 1:
                                            Color2 drivenPointerColor =
                                                    configState.drivenPointerColor;
                                            ResourceId drivenPointerResourceId =
                                                    configState.drivenPointerResourceId;
                                            if (drivenPointerColor != null && drivenPointerResourceId != null) {
                                                AnnotationScale drivenPointerScale =
                                                        configState.drivenPointerScale;
                                                if (drivenPointerScale == null) {
                                                    break;
                                                } else {
                                                    interactionMode =
                                                            new InteractionMode.DrivenPointerMode(drivenPointerColor, drivenPointerResourceId, drivenPointerScale);
                                                    break;
                                                }
                                            }
                                            break;
                                        default:
                                            throw new NoWhenBranchMatchedException();
                                    }
                                }
                                break;
                            case 1:
                                DrawKind standaloneMode = configState.standaloneMode;
                                if (standaloneMode != null) {
                                    // The standalone colors are non-null by construction, so a
                                    // known standaloneMode always yields a mode. A null
                                    // standaloneMode leaves interactionMode null.
                                    switch (standaloneMode.ordinal()) {
                                        case 0:
                                            interactionMode =
                                                    new InteractionMode.StandalonePointerMode(configState.standalonePointerColor);
                                            break;
                                        case 1:
                                            interactionMode =
                                                    new InteractionMode.StandaloneDrawDropMode(configState.standaloneDrawDropColor);
                                            break;
                                        default:
                                            throw new NoWhenBranchMatchedException();
                                    }
                                }
                                break;
                            default:
                                throw new NoWhenBranchMatchedException();
                        }
                    }
                    // A ModeState is still produced when interactionMode stayed null, carrying the
                    // writeMode alone.
                    modeState = new ModeState(writeMode, interactionMode);
                } else {
                    modeState = null;
                }
                return modeState != null ? new Optional<>(modeState, null) : new Optional<>(null, null);
            }
        });
        Intrinsics.checkExpressionValueIsNotNull(m, "nucleus.state.map { conf…}\n            )\n        }");
        // The mapped stream is passed through ViewUtilsKt.filterIfPresent before it is exposed by
        // getState.
        this.state = ViewUtilsKt.filterIfPresent(m);
    }

    @Override
    public final void setTool(AnnotationRequest request) {
        Intrinsics.checkParameterIsNotNull(request, "request");
        this.actions.onNext(new ParseAction(request));
    }

    /**
     * Assigned once in the constructor from the mapped store state.
     */
    public final Observable<ModeState> state;

    @Override
    public final Observable<ModeState> getState() {
        return this.state;
    }

    @Override
    public final void setDrawKind(DrawKind mode) {
        // Rejects null, then queues a SetModeAction that replaces standaloneMode.
        Intrinsics.checkParameterIsNotNull(mode, "mode");
        this.actions.onNext(new SetModeAction(mode));
    }

    @Override
    public final void setWriteMode(WriteMode capability) {
        // Rejects null, then queues a SetCapabilityAction. Setting a non-null writeMode is what
        // lets the mapped state carry a ModeState.
        Intrinsics.checkParameterIsNotNull(capability, "capability");
        this.actions.onNext(new SetCapabilityAction(capability));
    }
}

/*
 * Turns single-pointer touch events on a container view into annotation commands, deciding per
 * gesture what to create, move, stroke, drop or remove from the latest draw mode and settings.
 * onTouch moves each event into the container's coordinates and pushes it into a subject. A
 * replayed stream maps it to an optional Gesture, which answers onTouch and feeds two pipelines:
 * one for pointer, draw and standalone draw/drop modes, and one for driven drop mode. Their
 * commands, reset commands from dismiss and drop commands from a timer and a side subject are
 * merged into one hot stream returned by loadModes. The mutable dropState, annotationId and
 * lastPosition fields carry state from one gesture to the next.
 */
package annotation.touch

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.draw.mode.DrawModeController
import app.draw.mode.DrawModeController.InteractionMode.DrivenDrawMode
import app.draw.mode.DrawModeController.InteractionMode.DrivenDropMode
import app.draw.mode.DrawModeController.InteractionMode.DrivenPointerMode
import app.draw.mode.DrawModeController.InteractionMode.StandaloneDrawDropMode
import app.draw.mode.DrawModeController.InteractionMode.StandalonePointerMode
import app.draw.mode.DrawModeController.ModeState
import app.annotation3.AnnotationCommand
import app.annotation3.AnnotationId
import app.annotation3.AnnotationParameters
import app.annotation3.AnnotationPosition
import app.annotation3.AnnotationScale
import app.annotation3.ResourceId
import app.annotation3.SenderId
import app.settings.SettingsInteractor
import app.optional.Optional
import app.quality.rules.filterIfPresent
import app.quality.rules.relay
import app.shared.annotation.commands.continueDrawDrop
import app.shared.annotation.commands.continueDrawing
import app.shared.annotation.commands.distanceWith
import app.shared.annotation.commands.removeAnnotation
import app.shared.annotation.commands.rotationBetween
import app.shared.annotation.commands.scaleBetween
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.concurrent.TimeUnit

/**
 * The view is both the coordinate frame for incoming touches and the source of the width and
 * height used to normalise positions; mainScheduler is used only to deliver timer-driven drops.
 */
class TouchAnnotationController(
    private val view: ViewGroup,
    mainScheduler: Scheduler,
    drawingModeSelector: DrawModeController,
    settingsInteractor: SettingsInteractor
) : TouchHandler, TouchHandler.ModeSource {

    /**
     * Positions are truncated to whole pixels in the container's coordinates; Up also stands for a
     * cancelled touch.
     */
    sealed class Gesture(open val x: Int, open val y: Int) {
        data class Down(override val x: Int, override val y: Int) : Gesture(x, y)
        data class Up(override val x: Int, override val y: Int) : Gesture(x, y)
        data class Move(override val x: Int, override val y: Int) : Gesture(x, y)
    }

    private object IsPresentMapper : Function<Optional<Gesture>, Boolean> {
        /**
         * True when the event mapped to a gesture, which is what onTouch reports as handled.
         */
        override fun apply(gesture: Optional<Gesture>): Boolean = gesture.value != null
    }

    private object ResetStateMapper : Function<Unit, AnnotationCommand> {
        /**
         * Emitted once for each dismiss call: a removal with the empty sender, the empty
         * annotation id and the flag set to true.
         */
        override fun apply(unit: Unit): AnnotationCommand =
            removeAnnotation(SenderId.Empty.INSTANCE, AnnotationId.Empty.INSTANCE, true)
    }

    private object MotionEventToGesture : Function<MotionEvent, Optional<Gesture>> {
        /**
         * Multi-touch events and any other action give an empty Optional, so they produce no
         * commands and onTouch returns false for them.
         */
        override fun apply(event: MotionEvent): Optional<Gesture> =
            Optional.ofNullable(when (event.pointerCount) {
                1 -> when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> Gesture.Down(event.x.toInt(), event.y.toInt())
                    // A cancel is treated as a lift, so an interrupted gesture still finishes or
                    // removes its annotation.
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> Gesture.Up(event.x.toInt(), event.y.toInt())
                    MotionEvent.ACTION_MOVE -> Gesture.Move(event.x.toInt(), event.y.toInt())
                    else -> null
                }
                else -> null
            })
    }

    private val resetSubject: Subject<Unit> = PublishSubject.create()
    private val touchSubject: Subject<MotionEvent> = PublishSubject.create()
    /**
     * Receives commands produced when a long-press timer fires; these arrive on the timer's
     * thread, so the merged stream observes them on mainScheduler.
     */
    private val annotationSubject: Subject<AnnotationCommand> = PublishSubject.create()
    /**
     * Lets the draw/drop branch emit a stroke-start command from inside map, in addition to the
     * command it returns. Because onNext runs synchronously, the start reaches subscribers before
     * the continuation returned for the same move.
     */
    private val dropAnnotationSubject: Subject<AnnotationCommand> = PublishSubject.create()
    private val compositeDisposable = CompositeDisposable()
    /**
     * Hot and replaying the last mapped value: autoConnect(0) connects at construction and hands
     * the connection to compositeDisposable, and replay(1) lets onTouch read back the result for
     * the event it just pushed.
     */
    private val touchEvents: Observable<Optional<Gesture>> = touchSubject
        .subscribeOn(Schedulers.io())
        .map(MotionEventToGesture)
        .replay(1)
        .autoConnect(0) { compositeDisposable.add(it) }
    private val touchEventsHandled: Observable<Boolean> =
        touchEvents
            .map(IsPresentMapper)

    private val resetAnnotations: Observable<AnnotationCommand> = resetSubject.map(ResetStateMapper)

    sealed class DropState {
        object Idle : DropState()
        data class Started(
            val initialPosition: AnnotationPosition,
            val timerDisposable: Disposable
        ) : DropState()

        object Triggered : DropState()
    }

    /**
     * Long-press state of the standalone draw/drop mode; Started holds the pending timer so that a
     * move or a lift can cancel it.
     */
    @JvmField
    var dropState: DropState = DropState.Idle
    /**
     * Id for the next stroke or driven drop. Each finished stroke or drop takes the current value
     * and advances it with next().
     */
    @JvmField
    var annotationId: AnnotationId.Specific = AnnotationId.Specific(1)

    /**
     * Gestures are dropped until drawingModeSelector.state has emitted, because withLatestFrom
     * needs a value from it.
     */
    private val filteredDrops: Observable<AnnotationCommand> =
        touchEvents
            .filterIfPresent()
            .withLatestFrom(drawingModeSelector.state, BiFunction { gesture: Gesture, modeState: ModeState -> Pair(gesture, modeState) })
            .map { (gesture, modeState) ->
                val mode = modeState.mode

                // touch coordinates relative to the size of the view
                val pos = AnnotationPosition(gesture.x / view.width.toDouble(), gesture.y / view.height.toDouble())

                // Pointer modes use the fixed id 0 for a single moving pointer: Down creates it,
                // Move only updates its position and Up removes it. The standalone variant uses
                // ResourceId(0) and a scale of 100 instead of the mode's values. For example, a
                // Down at (540, 960) in a 1080 by 1920 view is placed at (0.5, 0.5).
                val command: AnnotationCommand? = when (mode) {
                    is DrivenPointerMode -> when (gesture) {
                        is Gesture.Down -> AnnotationCommand(
                            true,
                            false,
                            AnnotationParameters(SenderId.Empty.INSTANCE, false, AnnotationId.Specific(0), false, mode.resourceId, pos, null, mode.scale, null, mode.color, null)
                        )
                        is Gesture.Up -> removeAnnotation(SenderId.Empty.INSTANCE, AnnotationId.Specific(0), true)
                        is Gesture.Move -> AnnotationCommand(
                            true,
                            false,
                            AnnotationParameters(SenderId.Empty.INSTANCE, false, AnnotationId.Specific(0), false, null, pos, null, null, null, null, null)
                        )
                    }
                    is DrivenDrawMode -> when (gesture) {
                        is Gesture.Down -> AnnotationCommand(
                            true,
                            true,
                            AnnotationParameters(SenderId.Empty.INSTANCE, false, annotationId, false, null, null, pos, null, null, mode.color, null)
                        )
                        is Gesture.Up -> {
                            // The stroke ends under the current id and the id advances, so the
                            // next Down starts a separate annotation; Down and Move keep the
                            // unchanged id.
                            val id = annotationId
                            annotationId = id.next()
                            continueDrawing(SenderId.Empty.INSTANCE, id, pos, mode)
                        }
                        is Gesture.Move -> continueDrawing(SenderId.Empty.INSTANCE, annotationId, pos, mode)
                    }
                    is StandalonePointerMode -> when (gesture) {
                        is Gesture.Down -> AnnotationCommand(
                            true,
                            false,
                            AnnotationParameters(SenderId.Empty.INSTANCE, false, AnnotationId.Specific(0), false, ResourceId(0), pos, null, AnnotationScale(100), null, mode.color, null)
                        )
                        is Gesture.Up -> removeAnnotation(SenderId.Empty.INSTANCE, AnnotationId.Specific(0), true)
                        is Gesture.Move -> AnnotationCommand(
                            true,
                            false,
                            AnnotationParameters(SenderId.Empty.INSTANCE, false, AnnotationId.Specific(0), false, null, pos, null, null, null, null, null)
                        )
                    }
                    is StandaloneDrawDropMode -> {
                        // Captured before any change, so the Move branch checks the state as it
                        // was when this gesture arrived.
                        val state = dropState

                        when (gesture) {
                            is Gesture.Down -> {
                                // a long press drops an annotation unless the touch moves away or ends first
                                val timer = Observable
                                    .timer(500, TimeUnit.MILLISECONDS)
                                    .map(AnnotationFunction<Long, AnnotationCommand>(this, pos, mode))
                                    .doOnNext(AnnotationConsumer<AnnotationCommand>(this))
                                    .relay(annotationSubject)

                                // Down emits nothing itself. The timer's subscription is kept in
                                // the state, and unless it is disposed, the timer's command
                                // arrives through annotationSubject after 500 ms.
                                dropState = DropState.Started(pos, timer)
                                null
                            }
                            is Gesture.Move -> {
                                // Only a pending long press is checked; the 25.0 threshold is
                                // compared with what distanceWith returns for the start and
                                // current positions.
                                if (state is DropState.Started) {
                                    // moving too far cancels the pending drop and starts a stroke instead
                                    if (state.initialPosition.distanceWith(pos, view) > 25.0) {
                                        // Disposing the timer first keeps the drop from firing
                                        // once the touch has become a stroke. The stroke then
                                        // starts at the original Down position rather than the
                                        // current one, so it begins where the touch landed.
                                        state.timerDisposable.dispose()
                                        dropState = DropState.Idle
                                        dropAnnotationSubject.onNext(
                                            AnnotationCommand(
                                                true,
                                                true,
                                                AnnotationParameters(SenderId.Empty.INSTANCE, false, annotationId, false, null, null, state.initialPosition, null, null, mode.color, null)
                                            )
                                        )
                                    }
                                }
                                // dropState is read again because the check above may have just
                                // set it to Idle. While the state is still Started within the
                                // threshold, or is Triggered, moves produce nothing.
                                if (dropState is DropState.Idle) {
                                    continueDrawDrop(SenderId.Empty.INSTANCE, annotationId, pos, mode)
                                } else {
                                    null
                                }
                            }
                            is Gesture.Up -> when (state) {
                                is DropState.Started -> {
                                    // A lift before the timer fires, and before the touch moved
                                    // far, cancels the drop and draws nothing.
                                    dropState = DropState.Idle
                                    state.timerDisposable.dispose()
                                    null
                                }
                                // A lift after the touch became a stroke finishes it under the
                                // current id and advances the id, as in draw mode.
                                DropState.Idle -> {
                                    val id = annotationId
                                    annotationId = id.next()
                                    continueDrawDrop(SenderId.Empty.INSTANCE, id, pos, mode)
                                }
                                // After Triggered the lift produces no command, and the state is
                                // not changed here.
                                DropState.Triggered -> null
                            }
                        }
                    }
                    else -> null
                }
                // Null commands, from other modes or from silent gestures, are wrapped empty and
                // filtered out, so only real commands leave this pipeline.
                Optional.ofNullable(command)
            }
            .filterIfPresent()

    /**
     * Anchor of the current driven drop: set on Down, then used by Move and Up to derive rotation
     * and scale from the drag away from it.
     */
    private var lastPosition: AnnotationPosition? = null

    /**
     * Only DrivenDropMode gestures pass, and only once settings are Ready and hold an entry at the
     * mode's resource index. DrivenDropFilter checks this, so the casts and the settings lookup
     * below rely on it.
     */
    private val drivenAnnotations: Observable<AnnotationCommand> =
        touchEvents
            .filterIfPresent()
            .withLatestFrom(drawingModeSelector.state, BiFunction { gesture: Gesture, modeState: ModeState -> Pair(gesture, modeState) })
            .filter { it.second.mode is DrivenDropMode }
            .withLatestFrom(settingsInteractor.state, BiFunction { touch: Pair<Gesture, ModeState>, state: SettingsInteractor.State -> Pair(touch, state) })
            .filter(DrivenDropFilter)
            .map { (touch, settingsState) ->
                val (gesture, modeState) = touch
                val drivingMode = modeState.mode as DrivenDropMode
                val settings = (settingsState as SettingsInteractor.State.Ready).settings

                // touch coordinates relative to the size of the view
                val pos = AnnotationPosition(gesture.x / view.width.toDouble(), gesture.y / view.height.toDouble())

                when (gesture) {
                    is Gesture.Down -> {
                        // Down places the annotation at the touch point with zero scale; dragging
                        // then sizes and turns it around this anchor.
                        lastPosition = pos

                        AnnotationCommand(
                            false,
                            true,
                            AnnotationParameters(SenderId.Empty.INSTANCE, false, annotationId, false, drivingMode.resourceId, pos, null, AnnotationScale(0), null, drivingMode.color, null)
                        )
                    }
                    is Gesture.Move -> {
                        // Move leaves the position null, so only scale and rotation change, both
                        // derived from anchor and current point; without an anchor both are null.
                        val last = lastPosition
                        val setting = settings[drivingMode.resourceId.value]
                        val rotation = if (last != null) rotationBetween(view, last, pos) else null
                        val scale = if (last != null) scaleBetween(view, last, pos, setting) else null
                        AnnotationCommand(
                            false,
                            true,
                            AnnotationParameters(SenderId.Empty.INSTANCE, false, annotationId, false, drivingMode.resourceId, null, null, scale, rotation, drivingMode.color, null)
                        )
                    }
                    is Gesture.Up -> {
                        // The id advances before the outcome is chosen, so a removed drop still
                        // uses up its id.
                        val id = annotationId
                        annotationId = id.next()
                        val last = lastPosition
                        val setting = settings[drivingMode.resourceId.value]
                        // Without an anchor the final scale defaults to 100, which always takes
                        // the else branch.
                        val finalScale = if (last != null) scaleBetween(view, last, pos, setting) else AnnotationScale(100)
                        when (finalScale.percentage) {
                            // A drag that ends at zero percent removes the annotation created on
                            // Down.
                            0 -> removeAnnotation(SenderId.Empty.INSTANCE, id, false)
                            else -> {
                                val rotation = if (last != null) rotationBetween(view, last, pos) else null
                                val scale = if (last != null) scaleBetween(view, last, pos, setting) else null
                                // The final command pins the annotation at the anchor, with the
                                // scale and rotation measured from the anchor to the lift point.
                                AnnotationCommand(
                                    true,
                                    true,
                                    AnnotationParameters(SenderId.Empty.INSTANCE, false, id, false, drivingMode.resourceId, last, null, scale, rotation, drivingMode.color, null)
                                )
                            }
                        }
                    }
                }
            }

    /**
     * All command sources share one published stream that connects at construction, so commands
     * emitted before anyone subscribes to loadModes are not buffered.
     */
    private val annotations: Observable<AnnotationCommand> =
            Observable.mergeArray(
                resetAnnotations,
                filteredDrops,
                drivenAnnotations,
                annotationSubject.observeOn(mainScheduler),
                dropAnnotationSubject
            )
                .publish()
                .autoConnect(0) { compositeDisposable.add(it) }

    override fun loadModes() = annotations

    /**
     * Disposes the stored connections of touchEvents and annotations; autoConnect(0) connects only
     * once, so nothing reconnects them afterwards.
     */
    override fun clear() = compositeDisposable.clear()

    /**
     * Sends a reset removal through the merged stream.
     */
    override fun dismiss() = resetSubject.onNext(Unit)

    private object DrivenDropFilter :
        Predicate<Pair<Pair<Gesture, ModeState>, SettingsInteractor.State>> {
        override fun test(t: Pair<Pair<Gesture, ModeState>, SettingsInteractor.State>): Boolean {
            // The cast holds because the earlier filter passed only DrivenDropMode. The size check
            // keeps settings[resourceId.value] in range: for example, index 3 needs at least four
            // entries.
            val drivingMode = t.first.second.mode as DrivenDropMode
            val state = t.second
            return state is SettingsInteractor.State.Ready &&
                    state.settings.size > drivingMode.resourceId.value
        }
    }

    override fun onTouch(motionEvent: MotionEvent, fromView: View): Boolean {
        // The event arrives in fromView's coordinates. Offsetting it by the difference between the
        // two screen locations moves it into the container's frame: fromView at (100, 200) and the
        // container at (0, 50) shift it by (100, 150). offsetLocation changes the caller's event
        // in place.
        val fromViewCoords = IntArray(2)
        fromView.getLocationOnScreen(fromViewCoords)
        val toContainerCoords = IntArray(2)
        view.getLocationOnScreen(toContainerCoords)

        motionEvent.offsetLocation(
            (fromViewCoords[0] - toContainerCoords[0]).toFloat(),
            (fromViewCoords[1] - toContainerCoords[1]).toFloat()
        )

        touchSubject.onNext(motionEvent)

        // onNext runs synchronously through map into the replay buffer, so blockingFirst gets the
        // latest mapped value: true for a single-pointer down, move, up or cancel.
        return touchEventsHandled.blockingFirst()
    }
}

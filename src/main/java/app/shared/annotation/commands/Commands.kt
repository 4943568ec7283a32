/*
 * Builds AnnotationCommand values and computes drag geometry on a View. Removal fills only the id
 * slot of the parameters. A stroke point carries a position and a color and is always transmitted.
 * The geometry helpers take positions as fractions of the view and scale them by its width and
 * height into pixels before measuring.
 */
package app.shared.annotation.commands

import android.view.View
import app.annotation3.AnnotationCommand
import app.annotation3.AnnotationId
import app.annotation3.AnnotationParameters
import app.annotation3.AnnotationPosition
import app.annotation3.AnnotationRotation
import app.annotation3.AnnotationScale
import app.annotation3.SenderId
import app.common.util.convert.AnnotationConverter
import app.draw.mode.DrawModeController.InteractionMode.DrivenDrawMode
import app.draw.mode.DrawModeController.InteractionMode.StandaloneDrawDropMode
import app.settings.Setting
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Deletes the annotation [id] of [sender] on this screen; [transmit] also sends the delete to the
 * peer.
 */
fun removeAnnotation(sender: SenderId, id: AnnotationId, transmit: Boolean): AnnotationCommand =
    AnnotationCommand(
        transmit,
        true,
        AnnotationParameters(sender, false, id, true, null, null, null, null, null, null, null)
    )

/**
 * Adds [position] as the next point of the stroke [id] drawn in a driven draw mode.
 */
fun continueDrawing(
    sender: SenderId,
    id: AnnotationId.Specific,
    position: AnnotationPosition,
    mode: DrivenDrawMode
): AnnotationCommand = strokePoint(sender, id, position, mode.color)

/**
 * Adds [position] as the next point of the stroke [id] drawn in the standalone draw-drop mode.
 */
fun continueDrawDrop(
    sender: SenderId,
    id: AnnotationId.Specific,
    position: AnnotationPosition,
    mode: StandaloneDrawDropMode
): AnnotationCommand = strokePoint(sender, id, position, mode.color)

/**
 * Both continue functions share this builder; only the source of the color differs by mode.
 */
private fun strokePoint(
    sender: SenderId,
    id: AnnotationId.Specific,
    position: AnnotationPosition,
    color: app.annotation3.Color2?
): AnnotationCommand =
    AnnotationCommand(
        true,
        true,
        AnnotationParameters(sender, false, id, false, null, null, position, null, null, color, null)
    )

/**
 * Distance in pixels of [view] between this position and [other].
 */
fun AnnotationPosition.distanceWith(other: AnnotationPosition, view: View): Double =
    hypot((other.x - x) * view.width, (other.y - y) * view.height)

/**
 * Angle in degrees of the line from [anchor] to [position] on [view]: 0 points right and the angle
 * grows clockwise, as View.rotation does.
 */
fun rotationBetween(view: View, anchor: AnnotationPosition, position: AnnotationPosition): AnnotationRotation {
    // Scaling to pixels gives the true angle on a non-square view. For example, a move of 0.1
    // across 1000 px and 0.1 down 500 px gives dx 100 and dy 50.
    val dx = (position.x - anchor.x) * view.width
    val dy = (position.y - anchor.y) * view.height
    // Screen y grows downward, so atan2 gives positive angles clockwise: dx 0 and dy 100 gives 90.
    // The result runs from -180 to 180, rounded to whole degrees.
    return AnnotationRotation(Math.toDegrees(atan2(dy, dx)).roundToInt())
}

/**
 * Scale percentage that makes the larger side of the sticker [setting] as long as the drag from
 * [anchor] to [position]; 0 when the finger has not moved.
 */
fun scaleBetween(view: View, anchor: AnnotationPosition, position: AnnotationPosition, setting: Setting): AnnotationScale {
    // Including 1 in maxOf keeps the side factor at least 1, even for a sticker whose width and
    // height are 0.
    val fullSize = maxOf(setting.width, setting.height, 1) * AnnotationConverter.getBaseSize(view)
    // Example: a 200 px drag over a full size of 400 px gives 50.
    return AnnotationScale((100 * anchor.distanceWith(position, view) / fullSize).roundToInt())
}

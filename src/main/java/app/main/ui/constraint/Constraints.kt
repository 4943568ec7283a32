/*
 * Kotlin extensions for editing a ConstraintLayout in code. applyConstraints copies the layout's
 * constraints into a ConstraintSet, runs the caller's edits and writes them back. layoutOver is
 * one such edit: it stretches a view over its parent. It needs a view id, which applyConstraints
 * guarantees for direct children.
 */
package app.main.ui.constraint

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

/**
 * Clones the current constraints of the layout, lets [block] change them and applies the result.
 * A ConstraintSet needs an id on every child, so children added without one get a generated id.
 */
fun ConstraintLayout.applyConstraints(block: ConstraintSet.() -> Unit) {
    // Ids are assigned before clone, because clone records constraints per child id.
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (child.id == View.NO_ID) {
            child.id = View.generateViewId()
        }
    }
    val set = ConstraintSet()
    set.clone(this)
    set.block()
    // applyTo rewrites the children's layout params, so edits made in block take effect only at
    // this step.
    set.applyTo(this)
}

/**
 * Pins the four sides of [view] to the parent so it covers the whole layout.
 */
fun ConstraintSet.layoutOver(view: View) {
    val id = view.id
    // MATCH_CONSTRAINT lets the size follow the opposite connections below rather than the view's
    // content.
    constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
    constrainHeight(id, ConstraintSet.MATCH_CONSTRAINT)
    connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
    connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
    connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
    connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
}

package app.coordinator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Coordinators are bound to a single owner element (for example an Activity, a Fragment or a
 * ViewModel), which is stored in the Coordinator as a property.
 *
 * Coordinators can be chained: each one keeps a stack of the coordinators attached to it,
 * the most recently attached one on top.
 */
public abstract class Coordinator<C> {
    /**
     * The owner is fixed at construction and never replaced.
     */
    public final C owner;
    /**
     * Used as a stack: push adds on top and peek reads the most recently attached coordinator.
     */
    public final Deque<Coordinator<?>> children;

    public Coordinator(C owner) {
        this.owner = owner;
        this.children = new ArrayDeque<>();
    }

    /**
     * Attaches this Coordinator on top of the chain of another one.
     * @param coordinator the Coordinator, possibly of a different type, this one is attached to.
     */
    public final void attachTo(Coordinator<?> coordinator){
        Intrinsics.checkNotNullParameter(coordinator, "coordinator");
        // The receiver is checked under the same name as the argument, so a failure message cannot
        // tell which one was missing.
        Intrinsics.checkNotNullParameter(this, "coordinator");
        // Attaching the same instance twice pushes it twice; nothing here prevents duplicates.
        coordinator.children.push(this);
    }


    /**
     * Action to be executed when the Coordinator starts.
     */
    public abstract void onStart() ;

    /**
     * Called by [reset] after the attached chain has been reset and cleared.
     */
    public abstract void onReset();

    /**
     * A coordinator can proceed when the most recently attached coordinator can proceed;
     * otherwise only when it is itself a Gate that is open.
     * <br/>
     * @return true if the coordinator can proceed.
     */
    public final boolean canProceed() {
        Coordinator<?> firstCoordinator = this.children.peek();
        // An empty chain counts as unable to proceed, so a coordinator with no children proceeds
        // only as an open Gate.
        boolean proceed = (firstCoordinator != null ? firstCoordinator.canProceed() : false);

        if(!proceed){
            // An open Gate overrides a blocked chain, but a closed Gate never blocks a chain that
            // can proceed.
            proceed = (this instanceof Gate ? ((Gate)this).isOpen() : false);
        }

        return proceed;
    }

    /**
     * Looks in the chain of the given coordinator for the first coordinator of the same class as
     * this one; if found, it is reset and removed from that chain.
     *
     * @param coordinator the coordinator whose chain is searched
     */
    public final void detachSameType(Coordinator<?> coordinator) {
        Intrinsics.checkNotNullParameter(coordinator, "coordinator");

        KClass<?> detachable = Reflection.getOrCreateKotlinClass(this.getClass());
        Intrinsics.checkNotNullParameter(detachable, "coordinator");
        // Classes are compared exactly, so a subclass of this coordinator's class does not match;
        // the search starts from the top of the stack.
        Coordinator<?> child = coordinator.children.stream().filter(it -> Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(it.getClass()), detachable)).findFirst().orElse(null);
        if(child != null) {
            // The child is reset before removal so its own chain is cleared and its onReset runs
            // while it is still attached.
            child.reset();
            coordinator.children.removeFirstOccurrence(child);
        }
    }

    /**
     * Resets every attached coordinator, clears the chain and then calls [onReset].
     */
    public final Coordinator<C>  reset(){
        // Resets depth-first, so the deepest coordinators run onReset before their parents.
        for(Coordinator<?> child: this.children){
            child.reset();
        }

        this.children.clear();
        // onReset runs only after the chain is empty, so it never sees attached coordinators.
        this.onReset();
        return this;
    }
}

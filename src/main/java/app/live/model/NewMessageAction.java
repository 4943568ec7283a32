/*
 * An action that carries a room message together with a pid, both required. Equality covers both
 * fields.
 */
package app.live.model;

import app.reducer.Action;
import app.room.RoomView;

import kotlin.jvm.internal.Intrinsics;

public final class NewMessageAction implements Action {
    public final RoomView.Message message;
    public final RoomView.Pid pid;

    public NewMessageAction(RoomView.Message message, RoomView.Pid pid) {
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(pid, "pid");
        this.message = message;
        this.pid = pid;
    }

    @Override
    public int hashCode() {
        RoomView.Message message = this.message;
        // The hash is the message's hash times 31, plus the pid's value field itself rather than
        // the pid's hashCode. For example, a message hash of 2 and a pid value of 5 give 67.
        int hashCode = (message != null ? message.hashCode() : 0) * 31;
        RoomView.Pid pid = this.pid;
        return hashCode + (pid != null ? pid.value : 0);
    }

    @Override
    public boolean equals(Object $receiver) {
        // A NewMessageAction is equal to itself, or to another NewMessageAction whose message and
        // pid are both equal by equals.
        if (this != $receiver) {
            if ($receiver instanceof NewMessageAction) {
                NewMessageAction newMessageAction = (NewMessageAction) $receiver;
                if (Intrinsics.areEqual(this.message, newMessageAction.message)) {
                    if (Intrinsics.areEqual(this.pid, newMessageAction.pid)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "NewMessage(message=" + this.message + ", pid=" + this.pid + ")";
    }
}

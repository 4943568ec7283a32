package app.live.model;

import app.reducer.Action;
import app.room.Message2;
import app.room.ProcessId;

import f.w.c.j_2;

/**
 * Action carrying a received message and the id of the process it belongs to. Both are required.
 */
public final class NewMessageAction implements Action {
    public final Message2 message;
    public final ProcessId pid;

    public NewMessageAction(Message2 message, ProcessId pid) {
        j_2.e(message, "message");
        j_2.e(pid, "pid");
        this.message = message;
        this.pid = pid;
    }

    @Override
    public int hashCode() {
        Message2 message = this.message;
        int hashCode = (message != null ? message.hashCode() : 0) * 31;
        ProcessId pid = this.pid;
        // pid contributes its raw value instead of its hashCode. Equal pids must therefore have
        // equal values to keep hashing consistent with equals.
        return hashCode + (pid != null ? pid.value : 0);
    }

    @Override
    public boolean equals(Object $receiver) {
        if (this != $receiver) {
            if ($receiver instanceof NewMessageAction) {
                NewMessageAction newMessageAction = (NewMessageAction) $receiver;
                if (j_2.a(this.message, newMessageAction.message)) {
                    if (j_2.a(this.pid, newMessageAction.pid)) {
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
        // toString prints the name NewMessage rather than the class name.
        return "NewMessage(message=" + this.message + ", pid=" + this.pid + ")";
    }
}

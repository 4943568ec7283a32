/*
 * Timer task that reposts the service notification on each run. Once the weakly held service has
 * been collected, it cancels its own timer through the shared holder.
 */
package app.scenario;

import com.lanmezo.universal.scenario.ScenarioService;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public class NotificationUpdateTask extends TimerTask {
    public final NotificationController.TimerHolder holder;
    public final WeakReference serviceRef;

    public NotificationUpdateTask(NotificationController.TimerHolder holder, WeakReference reference) {
        super();
        this.holder = holder;
        this.serviceRef = reference;
    }

    @Override
    public void run() {
        ScenarioService service = (ScenarioService) serviceRef.get();
        if (service != null) {
            // This runs on the Timer's background thread, not the main thread.
            service.notifier.updateNotification(service);
        } else {
            holder.cancelTimers();
        }
    }
}

/*
 * Runnable that sets the service's running flag and then has it process its queue, in that order.
 */
package app.media.export;

import com.lanmezo.universal.media.UploaderService;

public class UploaderStopTask implements Runnable {
    public final UploaderService service;

    public UploaderStopTask(UploaderService s) {
        service = s;
    }

    @Override
    public void run() {
        service.running = true;
        service.processQueue();
    }
}

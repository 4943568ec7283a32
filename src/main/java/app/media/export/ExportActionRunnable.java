/*
 * Adapts an ExportAction to Runnable so it can be handed to AsyncTask.execute and run off the
 * calling thread.
 */
package app.media.export;

public class ExportActionRunnable implements Runnable {

    public final MediaExporter.ExportAction action;

    public ExportActionRunnable(MediaExporter.ExportAction action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.execute();
    }
}

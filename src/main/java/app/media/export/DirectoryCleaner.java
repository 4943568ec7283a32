/*
 * Runnable that deletes the whole internal universal/pictures/ tree, which holds the uploads,
 * exports and locals folders MediaFiles uses.
 */
package app.media.export;

public class DirectoryCleaner implements Runnable {
    public final UploadScheduler manager;

    public DirectoryCleaner(UploadScheduler uploadScheduler) {
        manager = uploadScheduler;
    }

    @Override
    public void run() {
        MediaFiles.deleteRecursively(MediaFiles.getDirectory(manager.context, "universal/pictures/"));
    }
}

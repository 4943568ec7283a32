/*
 * Copies saved media into the device's public Pictures directory. One app-wide instance, built on
 * the application context, has a subscribed handler for MediaSavedEvent. For locally stored media
 * with the export flag on, API 29 and later insert the image through MediaStore. Older versions go
 * through exportWithPermissions, which checks that the storage permissions are declared and
 * granted, asks for them through PermissionsActivity if they are not, and then runs an
 * ExportAction on AsyncTask's executor. exportMedia does the file work for that path and for
 * ExportPendingRunnable, moving the image and optionally the metadata file out of app storage.
 */
package app.media.export;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lanmezo.universal.media.MediaSavedEvent;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.permission.PermissionsActivity;

import io.xoi.visionlive.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import app.eventbus.Subscribe;
import app.support.FeatureFlag;
import app.util.AppInfo;
import app.util.Logger2;

import net.midanex.sdk.Rtcc;

public final class MediaExporter {

    public static final Logger2 logger = Logger2.create("MediaExporter", "MediaExporter");

    /**
     * Both entries must be declared in the manifest and granted at runtime before any export
     * action runs.
     */
    public static final String[] storagePermissions = new String[] {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
    };

    /**
     * Created lazily by getInstance; volatile so the double-checked lock publishes a fully built
     * instance to other threads.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile MediaExporter instance;

    /**
     * Always the application context, so the singleton does not keep an activity alive.
     */
    public final Context context;

    public MediaExporter(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Two threads may both see null, but only the first to enter the synchronized block creates
     * the instance; later calls ignore their context argument.
     */
    public static MediaExporter getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaExporter.class) {
                if (instance == null) {
                    instance = new MediaExporter(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Work that runs once storage permissions are in place; both paths in exportWithPermissions
     * call execute on AsyncTask's thread pool.
     */
    public abstract static class ExportAction {
        public abstract void execute();
    }

    public final void exportWithPermissions(final ExportAction action) {
        // check requested permissions against manifest
        boolean valid = true;
        for (final String permission : storagePermissions) {
            valid = false;
            final PackageManager packageManager = context.getPackageManager();
            try {
                final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (packageInfo.requestedPermissions != null) {
                    for (String requestedPermission : packageInfo.requestedPermissions) {
                        if (permission.equals(requestedPermission)) {
                            valid = true;
                            break;
                        }
                    }
                }
            } catch (final PackageManager.NameNotFoundException e) {
                // If the package lookup fails, valid stays false and the loop stops at the first
                // permission after logging.
                logger.error(e);
            }
            if (!valid) {
                logger.warn("Missing requested permission in AndroidManifest.xml: " + permission);
                break;
            }
        }
        if (!valid) {
            // An undeclared permission cannot be granted at runtime, so the action is dropped
            // here.
            return;
        }

        boolean granted = true;
        // One missing grant is enough to send the user through the permission request.
        for (final String permission : storagePermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        if (granted) {
            AsyncTask.execute(new ExportActionRunnable(action));
        } else {
            // new Handler() binds to the calling thread's Looper, so this branch needs a thread
            // that has one. On denial the action is dropped and a short toast explains why.
            PermissionsActivity.launch(context, new PermissionsActivity.ResultCallback(new Handler()) {
                @Override
                public void onDenied(boolean justRequested) {
                    Toast.makeText(context, R.string.universal_media_export_permission_required, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onGranted() {
                    AsyncTask.execute(new ExportActionRunnable(action));
                }
            }, storagePermissions);
        }
    }

    /**
     * path is resolved under the public Pictures directory and may contain subdirectories or ..
     * segments, which isInsidePictures checks.
     */
    public static File pictureFile(final String path) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), path);
    }

    /**
     * Canonical paths resolve .. and symlinks, and the appended separator keeps a sibling such as
     * Pictures2/a from matching Pictures. For example, ../Download/a resolves outside and returns
     * false, and the Pictures directory itself also returns false.
     */
    private static boolean isInsidePictures(final File file) throws IOException {
        final String basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath + File.separator);
    }

    @Subscribe
    public final void onMediaSavedEvent(final MediaSavedEvent event) {
        final Metadata metadata = event.metadata;
        // Only locally stored media is exported, and only while the MEDIA_EXPORT flag is enabled
        // for this context.
        if (metadata.getStorage() != Metadata.Storage.LOCAL) {
            return;
        }

        if (!FeatureFlag.MEDIA_EXPORT.isEnabled(context)) {
            return;
        }

        // From API 29 the image is inserted through MediaStore into Pictures without asking for
        // storage permissions. This branch leaves the session files in place and does not read the
        // meta or scan settings.
        if (Build.VERSION.SDK_INT >= 29) {
            final ContentResolver resolver = context.getContentResolver();
            final ContentValues values = new ContentValues();
            final String extension;
            // The extension picks both the MIME type and the display-name suffix; any other
            // extension gets no MIME type and no suffix.
            switch (metadata.getExtension()) {
                case PNG:
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                    extension = ".png";
                    break;
                case JPG:
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    extension = ".jpg";
                    break;
                default:
                    extension = "";
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, metadata.filename + extension);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            final Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try {
                // requireNonNull turns a null Uri from insert into a NullPointerException before
                // any stream is opened.
                OutputStream stream = resolver.openOutputStream(Objects.requireNonNull(uri));
                // The saved image is decoded and re-encoded as JPEG at quality 100 into the new
                // entry's stream.
                final Bitmap bitmap = BitmapFactory.decodeFile(event.session.image.getAbsolutePath());
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                Objects.requireNonNull(stream).close();
            } catch (FileNotFoundException e) {
                logger.error(e);
            } catch (IOException e) {
                logger.error(e);
            }
        } else {
            // Before API 29 the export goes through the permission check and runs on a background
            // thread.
            exportWithPermissions(new ExportAction() {
                @Override
                public void execute() {
                    final boolean exportMeta = context.getResources().getBoolean(R.bool.universal_feature_media_export_meta);
                    final boolean exportScan = context.getResources().getBoolean(R.bool.universal_feature_media_export_scan);
                    final MediaPair session = event.session;
                    try {
                        final MediaPair exported = exportMedia(MediaExporter.this, session, metadata, exportMeta);
                        Rtcc.instance().bus().post(new MediaExportedEvent(exported, metadata));
                        if (exportScan) {
                            // The media scanner is given the single exported image so the media
                            // store indexes it.
                            MediaScannerConnection.scanFile(context, new String[]{exported.image.getAbsolutePath()}, null, new ScanCompletedLogger(MediaExporter.this));
                        }
                    } catch (IOException e) {
                        logger.error(e);
                    }
                }
            });
        }
    }

    /**
     * Moves a session into public Pictures. Each file is copied first, and its source is deleted
     * only after the copy returns, so an IOException from copyFile propagates with the source
     * still present. Without exportMeta the source metadata file is deleted, and the returned pair
     * keeps its now removed path.
     */
    public static MediaPair exportMedia(MediaExporter exporter, final MediaPair session, final Metadata metadata, final boolean exportMeta) throws IOException {
        final MediaPair exported;
        // A metadata pathName chooses the exact target; otherwise a fixed export directory is used
        // and the original file names are kept.
        if (metadata != null && !TextUtils.isEmpty(metadata.pathName)) {
            final File file = pictureFile(metadata.pathName);
            // Rejects pathName values whose canonical form leaves Pictures, for example
            // ../../Download/x.
            if (!isInsidePictures(file)) {
                throw new IOException("Export path outside pictures directory: " + metadata.pathName);
            }
            // Never null here, since the check above proves the file lies below Pictures.
            final File directory = file.getParentFile();
            directory.mkdirs();
            final String extension;
            switch (metadata.getExtension()) {
                case PNG:
                    extension = ".png";
                    break;
                case JPG:
                    extension = ".jpg";
                    break;
                default:
                    extension = "";
            }
            // pathName Site/Photo1 with JPG metadata gives Pictures/Site/Photo1.jpg, and with
            // exportMeta also Pictures/Site/Photo1.meta.
            final String imageFilename = file.getName() + extension;
            logger.debug("Exporting image [%s] -> [%s][%s]", session.image.getAbsolutePath(), directory.getAbsolutePath(), imageFilename);
            directory.mkdirs();
            final File exportedImage = new File(directory, imageFilename);
            MediaPair.copyFile(session.image, exportedImage);
            session.image.delete();
            final File exportedMetadataFile;
            if (exportMeta) {
                final String metadataFilename = file.getName() + ".meta";
                logger.debug("Exporting metadata [%s] -> [%s][%s]", session.metadataFile.getAbsolutePath(), directory.getAbsolutePath(), metadataFilename);
                directory.mkdirs();
                exportedMetadataFile = new File(directory, metadataFilename);
                MediaPair.copyFile(session.metadataFile, exportedMetadataFile);
                session.metadataFile.delete();
            } else {
                exportedMetadataFile = session.metadataFile;
                exportedMetadataFile.delete();
            }
            exported = new MediaPair(exportedImage, exportedMetadataFile);
        } else {
            final File directory;
            final String exportDir = exporter.context.getString(R.string.universal_feature_media_export_directory);
            // The resource directory is used when it is non-empty. Otherwise the app name is used,
            // with each run of characters other than letters, digits, underscore, dot or space
            // replaced by one underscore, so A&&B App! becomes A_B App_.
            if (!TextUtils.isEmpty(exportDir)) {
                directory = pictureFile(exportDir);
            } else {
                directory = pictureFile(AppInfo.appName(exporter.context).replaceAll("[^\\w. ]+", "_"));
            }
            directory.mkdirs();

            logger.debug("Exporting image [%s] -> [dir] [%s]", session.image.getAbsolutePath(), directory.getAbsolutePath());
            // Names are kept as they are, so a file with the same name already in the directory is
            // overwritten by the copy.
            final String filename = session.image.getName();
            directory.mkdirs();
            final File exportedImage = new File(directory, filename);
            MediaPair.copyFile(session.image, exportedImage);
            session.image.delete();
            final File exportedMetadataFile;
            if (exportMeta) {
                logger.debug("Exporting metadata [%s] -> [dir] [%s]", session.metadataFile.getAbsolutePath(), directory.getAbsolutePath());
                final String metaFilename = session.metadataFile.getName();
                directory.mkdirs();
                exportedMetadataFile = new File(directory, metaFilename);
                MediaPair.copyFile(session.metadataFile, exportedMetadataFile);
                session.metadataFile.delete();
            } else {
                exportedMetadataFile = session.metadataFile;
                exportedMetadataFile.delete();
            }
            exported = new MediaPair(exportedImage, exportedMetadataFile);
        }
        return exported;
    }
}

/*
 * Part of the host stand-in (see Start): video files on the device, as its media player decodes them. Robolectric's
 * MediaPlayer (ShadowMediaPlayer) plays only the media it is told about: put(..) writes the file and tells it the
 * video's duration, and, as the video starts playing (its first millisecond), reports its picture size to the
 * player's size listener as the decoder does.
 */
package host;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Videos {
	private Videos() {
	}

	/** A video file of this duration and picture size in the device's movies folder; returns its URI. */
	public static Uri put(Context context, String name, int durationMs, int width, int height) throws IOException {
		File file = new File(context.getExternalFilesDir("Movies"), name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[1024]);
		}
		Uri uri = Uri.fromFile(file);
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
		info.scheduleEventAtOffset(1, (player, shadow) -> {
			MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
			if (listener != null) {
				listener.onVideoSizeChanged(player, width, height);
			}
		});
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), info);
		return uri;
	}
}

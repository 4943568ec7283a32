/*
 * Part of the host stand-in (see Start): starts activities as Android would and reads what their window shows.
 */
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class Screens {
	private Screens() {
	}

	/** Creates the providers the manifest declares, as Android does when it starts the app's process. */
	public static void startApp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
		if (info.providers != null) {
			for (ProviderInfo provider : info.providers) {
				// These providers are created after the Application already exists, whereas
				// Android creates the manifest's providers before it calls Application.onCreate.
				Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
			}
		}
		idle();
	}

	/** The intent for a component class name or a deep-link URI; with none, the launcher intent (null if none). */
	public static Intent intentFor(String what) {
		Context context = RuntimeEnvironment.getApplication();
		if (what == null || what.isEmpty()) {
			return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		if (what.contains(":/")) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse(what)).setPackage(context.getPackageName());
		}
		return new Intent().setComponent(new ComponentName(context, what));
	}

	/** Starts the activity the intent resolves to, then follows each activity it starts, as Android would. */
	public static Activity launch(Intent intent) throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Activity current = null;
		// This loop stops after ten hops, whereas Android sets no limit on a chain of started
		// activities.
		for (int hops = 0; intent != null && hops < 10; hops++) {
			ComponentName component = intent.getComponent();
			if (component == null) {
				ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
				if (info == null) {
					throw new IllegalArgumentException("No activity handles " + intent);
				}
				component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			}
			Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
			// Each activity is set up on its own, so the activity that started it is not paused or
			// stopped as it would be on Android.
			current = Robolectric.buildActivity(type, intent.setComponent(component)).setup().get();
			idle();
			intent = shadowOf(current).peekNextStartedActivity();
			if (intent != null && intent.getComponent() == null
					&& context.getPackageManager().resolveActivity(intent, 0) == null) {
				break; // an activity of another app (share sheet, browser): left in the started list for the caller
			}
			shadowOf(current).getNextStartedActivity();
		}
		return current;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown TextViews of the activity's window and of a dialog on top of it. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
			texts.add("[dialog]");
			collect(dialog.getWindow().getDecorView(), texts);
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/**
	 * Robolectric draws no hardware layers, so a TextureView never gets its surface: this gives each shown TextureView
	 * of the window that has none the SurfaceTexture the renderer makes when it first draws it, and tells its listener.
	 */
	public static void drawTextureViews(Activity activity) {
		idle();
		drawTextureViews(activity.getWindow().getDecorView());
		idle();
	}

	private static void drawTextureViews(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextureView && !((TextureView) view).isAvailable() && view.getWidth() > 0 && view.getHeight() > 0) {
			TextureView texture = (TextureView) view;
			SurfaceTexture surface = new SurfaceTexture(false);
			surface.setDefaultBufferSize(view.getWidth(), view.getHeight());
			texture.setSurfaceTexture(surface);
			if (texture.getSurfaceTextureListener() != null) {
				texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				drawTextureViews(group.getChildAt(i));
			}
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static String writePng(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}
}

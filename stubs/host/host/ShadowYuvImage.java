/*
 * Part of the host stand-in (see Start): the device's JPEG encoder for YUV pictures. Robolectric's YuvImage encodes
 * nothing (its native encoder is missing), so compressToJpeg writes the NV21 picture's rectangle as a JPEG here.
 */
package host;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
	@RealObject
	private YuvImage realImage;

	@Implementation
	protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
		// A YUY2 image gives false here, though Android's YuvImage encodes YUY2 as well.
		if (realImage.getYuvFormat() != ImageFormat.NV21) {
			return false;
		}
		byte[] yuv = realImage.getYuvData();
		int width = realImage.getWidth();
		int height = realImage.getHeight();
		BufferedImage picture = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
		for (int y = rectangle.top; y < rectangle.bottom; y++) {
			for (int x = rectangle.left; x < rectangle.right; x++) {
				// Rows are taken as width bytes apart, ignoring the strides the image was built
				// with, which Android's encoder follows.
				int luma = yuv[y * width + x] & 0xff;
				int chroma = width * height + (y / 2) * width + (x / 2) * 2;
				int v = (yuv[chroma] & 0xff) - 128;
				int u = (yuv[chroma + 1] & 0xff) - 128;
				int r = clamp(luma + 1.402f * v);
				int g = clamp(luma - 0.344f * u - 0.714f * v);
				int b = clamp(luma + 1.772f * u);
				picture.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
			}
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality / 100f);
		try (ImageOutputStream output = ImageIO.createImageOutputStream(stream)) {
			writer.setOutput(output);
			writer.write(null, new IIOImage(picture, null, null), param);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			writer.dispose();
		}
	}

	private static int clamp(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}

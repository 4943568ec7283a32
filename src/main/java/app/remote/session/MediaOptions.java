/*
 * Pairs a storage location with an image format. Each enum has a NONE value and a public static
 * default, LOCAL and PNG.
 */
package app.remote.session;

/**
 * Storage and image format options.
 */
@Deprecated
public class MediaOptions {

  @Deprecated
  public static enum StorageLocation {
    LOCAL, CLOUD, NONE;
    /**
     * Public and not final, so any code can change the default that later readers see.
     */
    public static StorageLocation defaultLocation = LOCAL;
  }

  @Deprecated
  public static enum ImageFormat {
    PNG, JPG, NONE;
    public static ImageFormat defaultFormat = PNG;
  }

  public final StorageLocation storage;

  public final ImageFormat format;


  public MediaOptions(StorageLocation storage, ImageFormat format) {
    this.storage = storage;
    this.format = format;
  }
}

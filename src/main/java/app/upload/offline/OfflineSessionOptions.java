/*
 * Options type built from a zip-output flag and two batch limits.
 */
package app.upload.offline;

public class OfflineSessionOptions {

    public OfflineSessionOptions(boolean forceZipOutput, int batchUploadMaxElements, int batchUploadMaxTimeWindowMs) {

    }
}

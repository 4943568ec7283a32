package app.call.sharing;

import app.core.call.media.export.DeleteFilesCallback;

/**
 * Implements the delete callback with no members of its own.
 */
public class SharingCallbackStub implements DeleteFilesCallback {}

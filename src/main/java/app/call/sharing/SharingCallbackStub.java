package app.call.sharing;

import app.media.export.DeleteFilesTask;

/**
 * Implements the delete callback with no members of its own.
 */
public class SharingCallbackStub implements DeleteFilesTask.Callback {}

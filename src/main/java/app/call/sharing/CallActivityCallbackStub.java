package app.call.sharing;

import com.lanmezo.universal.internal.ui.CallActivity;

/**
 * Implements the list callback with no members of its own.
 */
public class CallActivityCallbackStub implements CallActivity.MetadataListTask.ListCallback {}

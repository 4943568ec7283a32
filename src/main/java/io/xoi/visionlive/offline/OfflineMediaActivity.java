/*
 * Lets the user send files through one offline media use case read from the stored preferences.
 * onCreate fills a spinner whose positions line up with the usecases list, so selectedUsecase can
 * map the spinner position straight back to a use case. bindUsecase is the one place that relabels
 * the two text fields and enables the send button; it runs on start, on every selection and after
 * every file pick. send checks the mandatory fields, hands the use case id, the texts and the
 * picked content URIs to OfflineMediaService as a foreground service, and closes the activity.
 */
package io.xoi.visionlive.offline;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.media.offline.OfflineMediaService;

import app.agent.api.OfflineMediaUsecase;
import app.call.Universal;

import io.xoi.visionlive.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Opened by the "upload_file" push: the agent picks one of its offline media use cases, fills in the reference and
 * the object id that use case asks for, chooses the files, and OfflineMediaService uploads them.
 */
public class OfflineMediaActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches, so it only reacts to the file picker started
     * here.
     */
    public static final int PICK_FILES = 1;

    /**
     * Never null after onCreate: a missing store value becomes an empty list, and the spinner
     * entries are built from it in the same order.
     */
    public List<OfflineMediaUsecase> usecases;
    /**
     * Picked content URIs as strings, replaced on each successful pick; kept as strings so the
     * list can go straight into the service intent as a string array list extra.
     */
    public final ArrayList<String> uris = new ArrayList<>();

    public Spinner usecaseView;
    public TextView referenceLabel;
    public EditText referenceView;
    public TextView objectIdLabel;
    public EditText objectIdView;
    public TextView filesView;
    public Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_media);
        usecaseView = findViewById(R.id.offline_media_usecase);
        referenceLabel = findViewById(R.id.offline_media_reference_label);
        referenceView = findViewById(R.id.offline_media_reference);
        objectIdLabel = findViewById(R.id.offline_media_object_id_label);
        objectIdView = findViewById(R.id.offline_media_object_id);
        filesView = findViewById(R.id.offline_media_files);
        sendButton = findViewById(R.id.offline_media_send);

        usecases = Universal.instance.preferences.offlineMediaUsecasesStore.get();
        if (usecases == null) {
            usecases = Collections.emptyList();
        }
        final List<String> names = new ArrayList<>();
        for (OfflineMediaUsecase usecase : usecases) {
            // The label falls back to the use case id when it has no attributes, so every use case
            // still gets one spinner row and positions stay aligned.
            names.add(usecase.getAttributes() != null ? usecase.getAttributes().name : usecase.getId());
        }
        usecaseView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names));
        usecaseView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                bindUsecase();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.offline_media_choose).setOnClickListener(v -> {
            final Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("*/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(pick, PICK_FILES);
        });
        sendButton.setOnClickListener(v -> send());
        // Called directly so the labels and the send button state are in place before any
        // selection event arrives; with no use cases the spinner may never report a selection.
        bindUsecase();
    }

    public OfflineMediaUsecase selectedUsecase() {
        // With an empty spinner the selected position is negative (AdapterView.INVALID_POSITION),
        // which the range check turns into null.
        final int position = usecaseView.getSelectedItemPosition();
        return position >= 0 && position < usecases.size() ? usecases.get(position) : null;
    }

    /** Shows the reference and object id fields as the selected use case labels them, and whether sending is possible. */
    public void bindUsecase() {
        final OfflineMediaUsecase usecase = selectedUsecase();
        final OfflineMediaUsecase.OfflineMediaAttributes attributes = usecase != null ? usecase.getAttributes() : null;
        bindField(referenceLabel, referenceView, attributes == null ? null : attributes.isReferenceVisible,
                attributes == null ? null : attributes.referenceLabel, attributes == null ? null : attributes.referencePlaceholder,
                R.string.offline_media_reference);
        bindField(objectIdLabel, objectIdView, attributes == null ? null : attributes.isObjectIdVisible,
                attributes == null ? null : attributes.objectIdLabel, attributes == null ? null : attributes.objectIdPlaceholder,
                R.string.offline_media_object_id);
        // Sending needs both a use case and at least one picked file; send checks the same pair
        // again before doing anything.
        sendButton.setEnabled(usecase != null && !uris.isEmpty());
    }

    private static void bindField(TextView label, EditText field, Boolean visible, String text, String placeholder, int defaultLabel) {
        // Only an explicit false hides the field; null, as for a use case without attributes,
        // leaves it visible.
        final int visibility = Boolean.FALSE.equals(visible) ? View.GONE : View.VISIBLE;
        label.setVisibility(visibility);
        field.setVisibility(visibility);
        // An empty or null label from the use case falls back to the built-in string resource.
        if (TextUtils.isEmpty(text)) {
            label.setText(defaultLabel);
        } else {
            label.setText(text);
        }
        // A null placeholder clears any hint left over from the previously selected use case.
        field.setHint(placeholder);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the earlier selection and its count untouched.
        if (requestCode != PICK_FILES || resultCode != RESULT_OK || data == null) {
            return;
        }
        uris.clear();
        // With multiple selection the picker returns the files in the clip data, while a single
        // file may come only as the intent's data, hence both branches.
        final ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri().toString());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData().toString());
        }
        // The count picks the plural form and is also filled in as its number, e.g. 3 files shows
        // the plural text with 3.
        filesView.setText(getResources().getQuantityString(R.plurals.offline_media_files, uris.size(), uris.size()));
        bindUsecase();
    }

    /** Starts the upload once the fields the use case makes mandatory are filled in. */
    public void send() {
        final OfflineMediaUsecase usecase = selectedUsecase();
        if (usecase == null || uris.isEmpty()) {
            return;
        }
        final OfflineMediaUsecase.OfflineMediaAttributes attributes = usecase.getAttributes();
        final String reference = referenceView.getText().toString().trim();
        final String objectId = objectIdView.getText().toString().trim();
        boolean missing = false;
        // Both fields are checked before returning, so each missing one gets its own error mark at
        // once.
        if (attributes != null && Boolean.TRUE.equals(attributes.isReferenceMandatory) && reference.isEmpty()) {
            referenceView.setError(getString(R.string.offline_media_required));
            missing = true;
        }
        if (attributes != null && Boolean.TRUE.equals(attributes.isObjectIdMandatory) && objectId.isEmpty()) {
            objectIdView.setError(getString(R.string.offline_media_required));
            missing = true;
        }
        if (missing) {
            return;
        }
        final Intent upload = new Intent(this, OfflineMediaService.class);
        // The service receives the use case by id, the trimmed texts (possibly empty) and the URI
        // list under these keys.
        upload.putExtra("string_usecase", usecase.getId());
        upload.putExtra("string_reference", reference);
        upload.putExtra("string_object_id", objectId);
        upload.putStringArrayListExtra("string_uri_list", uris);
        // uris is non-empty here, so the first URI seeds the clip data and the rest are added;
        // putting the URIs in the clip data together with the read grant flag passes read access
        // to these content URIs on to the service.
        final ClipData grants = ClipData.newRawUri(null, Uri.parse(uris.get(0)));
        for (int i = 1; i < uris.size(); i++) {
            grants.addItem(new ClipData.Item(Uri.parse(uris.get(i))));
        }
        upload.setClipData(grants);
        upload.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ContextCompat.startForegroundService(this, upload);
        // The activity closes right after starting the service, leaving the upload to it.
        finish();
    }
}

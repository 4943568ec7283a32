/*
 * Builds the debug settings screen by binding each switch, the log level spinner and the base URL
 * field to a LazyValue taken from the app settings or from Debug, and every change is written
 * straight back. The base URL is saved when the field loses focus and again on pause, and only
 * while the field shows no error. The report button gathers and shares the reports on a background
 * thread; the other button opens the quality of service screen.
 */
package com.lanmezo.extras.debug;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.lanmezo.extras.qos.QualityOfServiceActivity;
import com.lanmezo.universal.util.UniversalSettings;

import app.call.Universal;
import app.diagnostics.EnterKeyListener;
import app.diagnostics.UrlTextWatcher;
import app.support.LazyValue;

import io.xoi.visionlive.R;

/**
 * The debug settings: SDK settings, debug toggles, API base URL, and the report and quality test
 * actions. Every change is stored at once.
 */
public class DeveloperOptionsActivity extends AppCompatActivity {

  public static final int NONE;

  static {
    NONE = 0;
  }

  /** Log levels offered, in the order of the spinner. */
  public static final int[] LOG_LEVELS = { Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR };

  /**
   * Assigned in onCreate; saveApiBaseUrl reads it, so that method must not run before onCreate.
   */
  public EditText apiBaseUrlEdit;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.universal_extras_debug_activity_developer_options);

    UniversalSettings settings = Universal.instance.settings;
    bindSwitch(R.id.universal_extras_debug_api_interceptor, settings.apiInterceptor());
    bindSwitch(R.id.universal_extras_debug_network_traffic, settings.networkTraffic());
    bindSwitch(R.id.universal_extras_debug_secure_screen, settings.secureScreen());
    bindSwitch(R.id.universal_extras_debug_on_screen_display, settings.onScreenDisplay());

    Debug debug = Debug.instance(this);
    bindSwitch(R.id.universal_extras_debug_permanent_notification, debug.permanentNotification());
    bindSwitch(R.id.universal_extras_debug_strict_mode, debug.strictMode());
    bindSwitch(R.id.universal_extras_debug_fcm_messages, debug.fcmMessages());
    bindSwitch(R.id.universal_extras_debug_uncaught_exception_handler, debug.uncaughtExceptionHandler());
    bindSwitch(R.id.universal_extras_debug_logcat_recorder, debug.logcatRecorder());
    bindSwitch(R.id.universal_extras_debug_media_stats, debug.mediaStats());

    final LazyValue<Integer> loggerVerbosity = settings.loggerVerbosity();
    String[] levelNames = new String[LOG_LEVELS.length];
    int selection = 0;
    // The stored level is matched by its name, not its value, so a stored level whose name matches
    // no entry leaves the selection at 0, which is VERBOSE.
    for (int i = 0; i < LOG_LEVELS.length; i++) {
      levelNames[i] = Debug.logLevelToString(LOG_LEVELS[i]);
      if ( levelNames[i].equals(Debug.logLevelToString(loggerVerbosity.get())) ) {
        selection = i;
      }
    }
    Spinner levelSpinner = findViewById(R.id.universal_extras_debug_logger_verbosity);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, levelNames);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    levelSpinner.setAdapter(adapter);
    levelSpinner.setSelection(selection);
    levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Android may also call this once at the first layout, which writes back the level that is
        // already stored.
        loggerVerbosity.set(LOG_LEVELS[position]);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    apiBaseUrlEdit = findViewById(R.id.universal_extras_debug_api_base_url);
    apiBaseUrlEdit.setText(settings.apiBaseUrl().get());
    apiBaseUrlEdit.addTextChangedListener(new UrlTextWatcher(apiBaseUrlEdit));
    apiBaseUrlEdit.setOnKeyListener(new EnterKeyListener(apiBaseUrlEdit));
    apiBaseUrlEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Saving when focus is lost covers a move to another field; onPause covers leaving the
        // screen while the field still has focus.
        if ( !hasFocus ) {
          saveApiBaseUrl();
        }
      }
    });

    Button sendButton = findViewById(R.id.universal_extras_debug_send_report);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // DumpAndSend reads and compresses files, so it runs on AsyncTask's background executor,
        // and it gets the application context rather than this activity.
        AsyncTask.execute(new DumpAndSend(getApplicationContext()));
      }
    });

    Button qualityButton = findViewById(R.id.universal_extras_debug_quality_of_service);
    qualityButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(DeveloperOptionsActivity.this, QualityOfServiceActivity.class));
      }
    });
  }

  @Override
  public void onPause() {
    // Saving here covers leaving the screen while the field still holds focus, so no focus change
    // ever fires.
    saveApiBaseUrl();
    super.onPause();
  }

  /**
   * Stores the base URL unless the field shows an error; an empty field removes the override.
   */
  public final void saveApiBaseUrl() {
    // A URL marked with an error stays in the field but is not stored, so the last value stored
    // stays in effect.
    if ( apiBaseUrlEdit.getError() != null ) {
      return;
    }
    String url = apiBaseUrlEdit.getText().toString();
    // An empty field becomes null, which removes the override instead of storing an empty URL.
    Universal.instance.settings.apiBaseUrl().set(TextUtils.isEmpty(url) ? null : url);
  }

  public final void bindSwitch(int id, final LazyValue<Boolean> value) {
    SwitchCompat view = findViewById(id);
    // Boolean.TRUE.equals treats a null stored value as off.
    view.setChecked(Boolean.TRUE.equals(value.get()));
    view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        value.set(isChecked);
      }
    });
  }
}

/*
 * Binds the settings panel layout to the store in both directions. The renderer writes each
 * SettingsPanelState into the views: the language label, the translation switch, the history
 * button's visibility and which size button is selected. The list returned by getDispatchers turns
 * five button clicks and the switch toggles into actions through the shared mappers. The
 * ignoreSwitchChange flag links the two sides, so a switch change made by the renderer is not sent
 * back as a user action.
 */
package app.live.presenter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.live.model.Language;
import app.live.model.Settings.Enabled.FontSize;
import app.quality.rules.ViewUtilsKt;
import app.reducer.Action;
import app.reducer.NucleusBaseView;
import app.reducer.Store;

import com.jakewharton.rxbinding4.view.RxView;
import com.jakewharton.rxbinding4.widget.RxCompoundButton;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Predicate;
import io.xoi.visionlive.R;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SettingsPanel
    extends NucleusBaseView<ConstraintLayout, SettingsPanelState> {
  // Set while the switch is updated from the state, so that change is not reported back.
  public boolean ignoreSwitchChange;

  public final View closeButton;
  public final TextView liveTranslationLanguageValue;
  public final SwitchCompat enableTranslation;
  public final View openHistoryButton;

  public final View smallSizeButton;
  public final View mediumSizeButton;
  public final View largeSizeButton;

  @Override public List<Observable<Action>> getDispatchers() {
    return actions;
  }

  @Override public Function1<SettingsPanelState, Unit> getRenderer() {
    return renderer;
  }

  public final Function1<SettingsPanelState, Unit> renderer;
  public final List<Observable<Action>> actions;

  public SettingsPanel(
      ViewGroup rootView,
      Store<SettingsPanelState> interactor
  ) {
    super(rootView, R.layout.settings_panel, interactor);

    closeButton = findView(R.id.close);
    // The casts require these two IDs to resolve to a TextView and a SwitchCompat.
    liveTranslationLanguageValue = (TextView) findView(R.id.live_translation_language_value);
    enableTranslation = (SwitchCompat) findView(R.id.enable_translation);
    openHistoryButton = findView(R.id.open_history);

    smallSizeButton = findView(R.id.live_translation_size_small);
    mediumSizeButton = findView(R.id.live_translation_size_medium);
    largeSizeButton = findView(R.id.live_translation_size_large);

    renderer =
        new Function1<SettingsPanelState, Unit>() {
          @Override public Unit invoke(SettingsPanelState it) {
            SettingsPanelState state = it;

            Language language = state.selectedLanguage;
            // A null language or a null name both clear the label to empty text.
            String label = language != null ? language.name : null;
            liveTranslationLanguageValue
                .setText(label != null ? label : "");

            if (enableTranslation.isChecked() !=
                state.show) {
              // setChecked notifies its change listener synchronously, so the flag must be set
              // before the call and cleared after it. For example, with state.show true and the
              // switch unchecked, the switch emits true while the flag is set, the filter rejects
              // it, and no TranslationEnabled action loops back.
              ignoreSwitchChange = true;
              enableTranslation
                  .setChecked(state.show);
              // Skips the toggle animation so the switch shows its new position at once.
              enableTranslation.jumpDrawablesToCurrentState();
              ignoreSwitchChange = false;
            }

            int visibility;
            // The first constant of the history enum shows the button and the second hides it; any
            // other ordinal throws NoWhenBranchMatchedException.
            switch (state.transcriptHistory.ordinal()) {
              case 0:
                visibility = View.VISIBLE;
                break;
              case 1:
                visibility = View.GONE;
                break;
              default:
                throw new NoWhenBranchMatchedException();
            }
            openHistoryButton.setVisibility(visibility);

            // Each button is selected only when its size matches, so at most one is selected and a
            // null size selects none.
            smallSizeButton.setSelected(state.fontSize == FontSize.Small);
            mediumSizeButton.setSelected(state.fontSize == FontSize.Medium);
            largeSizeButton.setSelected(state.fontSize == FontSize.Large);

            return Unit.INSTANCE;
          }
        };

    actions =
        ViewUtilsKt.toObservableList(
            RxView.clicks(closeButton)
                .map(ClickActionMapper.closeMapper),
            RxView.clicks(openHistoryButton)
                .map(ClickActionMapper.showHistoryMapper),
            RxCompoundButton.checkedChanges(enableTranslation)
                .skip(1L)
                .filter(
                    new Predicate<Boolean>() {
                      // checkedChanges emits the current value on subscription, and skip(1) drops
                      // that value. This test then rejects changes made while the renderer holds
                      // ignoreSwitchChange, so only user toggles reach CheckedActionMapper.
                      @Override public boolean test(Boolean checked) {

                        if (!ignoreSwitchChange) {
                          return true;
                        }
                        return false;
                      }
                    })
                .map(CheckedActionMapper.instance),
            RxView.clicks(smallSizeButton)
                .map(ClickActionMapper.smallSizeMapper),
            RxView.clicks(mediumSizeButton)
                .map(ClickActionMapper.mediumSizeMapper),
            RxView.clicks(largeSizeButton)
                .map(ClickActionMapper.largeSizeMapper)
        );
  }
}

/*
 * Binds two radio groups and a switch to SettingManager. Each radio group maps between stored
 * values and button ids through two parallel lists: a stored value's index picks the button, and a
 * checked button's index picks the value. Night mode takes effect at once through
 * AppCompatDelegate. A language change goes to LocaleUtils and then recreates the activity.
 */
package ir.torlavia.smssender.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import java.util.List;

import ir.torlavia.smssender.R;
import ir.torlavia.smssender.activities.SubscriptionActivity;
import ir.torlavia.smssender.data.SettingManager;
import ir.torlavia.smssender.util.LocaleUtils;

/**
 * Night mode, language, opening the editor after loading, and the subscription page. Each choice
 * is stored and applied at once.
 */
public class SettingFrag extends Fragment {
    // Each choice and its radio button share an index.
    private static final List<Integer> NIGHT_MODES = List.of(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES);
    private static final List<Integer> NIGHT_IDS = List.of(R.id.rb_night_system, R.id.rb_night_light, R.id.rb_night_dark);
    private static final List<String> LANGUAGES = List.of("auto", "fa-IR", "en-US");
    private static final List<Integer> LANGUAGE_IDS = List.of(R.id.rb_lang_auto, R.id.rb_lang_fa, R.id.rb_lang_en);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting, container, false);

        RadioGroup night = root.findViewById(R.id.rg_night_mode);
        // The stored mode must be one of NIGHT_MODES; any other value gives index -1, and get then
        // throws.
        night.check(NIGHT_IDS.get(NIGHT_MODES.indexOf(SettingManager.getDarkMode())));
        // The listener is attached after the initial check, so restoring the saved choice does not
        // write it back or reapply it.
        night.setOnCheckedChangeListener((group, id) -> {
            int mode = NIGHT_MODES.get(NIGHT_IDS.indexOf(id));
            SettingManager.setDarkMode(mode);
            AppCompatDelegate.setDefaultNightMode(mode);
        });

        RadioGroup language = root.findViewById(R.id.rg_language);
        // For example, a stored "fa-IR" has index 1 and checks rb_lang_fa. As with night mode, an
        // unknown tag would make get(-1) throw.
        language.check(LANGUAGE_IDS.get(LANGUAGES.indexOf(SettingManager.getLanguage())));
        // The listener is set after the initial check; otherwise restoring the choice would
        // recreate the activity on every open.
        language.setOnCheckedChangeListener((group, id) -> {
            LocaleUtils.setLocale(LANGUAGES.get(LANGUAGE_IDS.indexOf(id)));
            // recreate rebuilds the activity, so its views and strings reload in the chosen
            // language.
            requireActivity().recreate();
        });

        CompoundButton autoEditor = root.findViewById(R.id.sw_auto_editor);
        autoEditor.setChecked(SettingManager.autoEnterEditor());
        // The choice is stored as soon as the switch changes.
        autoEditor.setOnCheckedChangeListener((button, checked) -> SettingManager.setAutoEnterEditor(checked));

        root.findViewById(R.id.btn_subscription).setOnClickListener(
                v -> startActivity(new Intent(requireContext(), SubscriptionActivity.class)));
        return root;
    }
}

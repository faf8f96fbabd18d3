/*
 * Shows the image-subscription settings screen and turns switch changes into commands for the
 * background service. The fragment binds its preferences to the shared-preferences file that
 * ImageSubscriptionPreferences reads. It sends start, stop or config-update intents when the
 * enable or PNG switches change. Each time the screen starts, and each time subscription is
 * switched on, it reloads the saved verification totals from their XML file and shows them as the
 * title of a preference.
 */
package com.ralvatra.optical.testtool.imagesubscription;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;

import com.ralvatra.optical.R;
import com.ralvatra.optical.extension.FLog;

/**
 * The fragment replaces the whole content view, so this activity has no layout of its own.
 */
public class ImageSubscriptionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new ImageSubscriptionFragment()).commit();
    }

    /**
     * All behaviour is in this fragment. It keeps the context from onAttach and uses it to build
     * service intents and to load statistics.
     */
    public static class ImageSubscriptionFragment
            extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {
        private Context context;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            this.context = activity;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The file name must be set before addPreferencesFromResource. Otherwise the switches
            // would be stored in the default preferences file, and ImageSubscriptionPreferences
            // would not see them.
            getPreferenceManager().setSharedPreferencesName(ImageSubscriptionPreferences.PREFS_FILENAME);
            addPreferencesFromResource(R.xml.preferences_subscription);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The casts need these keys to be switch preferences in the XML resource. The fields
            // are declared at the end of the class.
            enableSwitch = (SwitchPreference) findPreference(getString(R.string.prefs_enable_key));
            selfBootSwitch = (SwitchPreference) findPreference(getString(R.string.prefs_enable_self_boot_key));
            saveInPngSwitch = (SwitchPreference) findPreference(getString(R.string.prefs_save_in_png_format_key));
            rootPathText = findPreference(getString(R.string.prefs_root_path_key));
            statisticText = findPreference(getString(R.string.prefs_statistic_key));

            enableSwitch.setOnPreferenceChangeListener(this);
            selfBootSwitch.setOnPreferenceChangeListener(this);
            saveInPngSwitch.setOnPreferenceChangeListener(this);
            // The root path is only shown. It has no change listener, so editing it sends nothing
            // to the service.
            rootPathText.setSummary(ImageSubscriptionPreferences.getRootPath(getActivity()));
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs on every start, so returning to the screen shows counts the service has written
            // since the last visit.
            showIdentifications();
        }

        private void showIdentifications() {
            String displayString;
            // Uses a fresh instance that reads the XML file, not the service's own in-memory
            // object. The shown numbers are therefore the ones last saved.
            AuthStatistic statistic = new AuthStatistic();
            statistic.restoreStatus(context);
            displayString = processStatisticDisplayString(statistic);
            statisticText.setTitle(displayString);
        }

        // Builds the summary text: totals, then accepted count per finger id
        private String processStatisticDisplayString(AuthStatistic stat) {
            StringBuilder sb = new StringBuilder();
            if (stat == null) {
                stat = new AuthStatistic();
            }
            int accept = stat.getAccept();
            // Retries are not added to the total. For example, accept=3 and reject=2 show Total 5.
            int total = accept + stat.getReject();
            sb.append(String.format("%-15s", "Total:")).append(total);
            sb.append(String.format("%n%-10s", "Accepted:"));
            sb.append(String.format("%-24d", accept)).append(String.format("%-11s", "Rejected:"));
            sb.append(stat.getReject());
            int[] authStat = stat.getIdTable();
            int length = authStat.length;
            // Walks the id slots at even indexes and skips free ones (id 0). For example, id 26
            // with count 3 shows as finger id 0x0000001A with 3 accepted.
            for (int i = 0; i < length; i += 2) {
                if (authStat[i] != 0) {
                    String fingerId = String.format("0x%08X", authStat[i]);
                    sb.append(String.format("%n%n%-12s", "Finger id:"));
                    sb.append(String.format("%-14s", fingerId)).append(String.format("%-11s", "Accepted:"));
                    accept = authStat[i + 1];
                    sb.append(accept);
                }
            }
            return sb.toString();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            FLog.d("onPreferenceChange: " + preference.toString());

            String key = preference.getKey();
            if (key.equals(getString(R.string.prefs_enable_key))) {
                boolean enable = (boolean) newValue;

                Intent intent = new Intent(context, ImageSubscriptionService.class);
                if (enable) {
                    intent.setAction(ImageSubscriptionService.ACTION_START_IMAGE_SUBSCRIPTION);
                    // The PNG flag comes from stored preferences, because that switch is not the
                    // one changing here. The intent carries no preview extra, so the service reads
                    // preview as off.
                    intent.putExtra(
                            context.getString(R.string.prefs_save_in_png_format_key),
                            ImageSubscriptionPreferences.isSavedInPngFormat(context));
                    showIdentifications();
                } else {
                    intent.setAction(ImageSubscriptionService.ACTION_STOP_IMAGE_SUBSCRIPTION);
                }
                context.startService(intent);
            } else if (key.equals(getString(R.string.prefs_save_in_png_format_key))
                    && enableSwitch.isChecked()) {
                // Uses newValue because the listener runs before the preference stores its new
                // state.
                boolean enable = (boolean) newValue;
                Intent intent = new Intent(context, ImageSubscriptionService.class);
                intent.setAction(ImageSubscriptionService.ACTION_UPDATE_CONFIG);
                intent.putExtra(context.getString(R.string.prefs_save_in_png_format_key), enable);
                context.startService(intent);
            }
            return true;
        }

        private SwitchPreference enableSwitch;
        private SwitchPreference selfBootSwitch;
        private SwitchPreference saveInPngSwitch;
        private Preference rootPathText;
        private Preference statisticText;
    }
}

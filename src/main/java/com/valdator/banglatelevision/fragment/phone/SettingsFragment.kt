/*
 * Shows the preference screen from R.xml.preferences and reacts when the language preference
 * changes. While the fragment is resumed it listens to the shared preferences. A change to the
 * language key is logged, sent as a "lang_selected" analytics event and followed by
 * TvUtils.restartApp. The analytics instance is set in onAttach, before any listener can fire.
 */
package com.valdator.banglatelevision.fragment.phone

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.valdator.banglatelevision.R
import com.valdator.banglatelevision.utils.TvUtils
import com.google.firebase.analytics.FirebaseAnalytics
import app.log.AppLogger

class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Unregistering here pairs with the registration in onResume, so changes made while the screen
     * is not in front trigger no restart.
     */
    override fun onPause() {
        super.onPause()
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)

        val langPreference = findPreference<ListPreference>(getString(R.string.pref_key_language))
        // Shows the chosen entry inside the selected_lang text, or the select_language prompt
        // while no entry is chosen.
        langPreference?.summaryProvider = object : Preference.SummaryProvider<ListPreference> {
            override fun provideSummary(preference: ListPreference): CharSequence {
                val entry = preference.entry
                return if (!TextUtils.isEmpty(entry)) {
                    getString(R.string.selected_lang, entry)
                } else
                    getString(R.string.select_language)

            }
        };
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Any other key is ignored; only the language key leads to logging and a restart.
        if (!TextUtils.equals(key, getString(R.string.pref_key_language)))
            return

        val langCode = sharedPreferences?.getString(key, getString(R.string.pref_key_language))

        AppLogger.info("Pref lang value was updated to: %s", langCode)

        val bundle = Bundle()
        bundle.putString("lang", langCode)
        // Safe to use without a check because onAttach always runs before the fragment can resume
        // and register this listener.
        firebaseAnalytics.logEvent("lang_selected", bundle)

        TvUtils.restartApp(requireContext())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }
}

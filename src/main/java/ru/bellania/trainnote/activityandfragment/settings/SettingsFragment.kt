/*
 * Hosts the main settings screen built from the preferences XML resource, and routes taps on keyed
 * entries either to a sub-screen fragment or to the experimental-mode toggles. setupScreen reads
 * the develop-mode flag and the database helper to decide which entries are visible, and it runs
 * again after every change to that flag. Tapping the version entry quickly several times turns on
 * develop mode. Tapping the experimental entry turns it off and cancels periodic backup work. The
 * shared-preferences listener is active only between onResume and onPause, and it only refreshes
 * the version summary.
 */
package ru.bellania.trainnote.activityandfragment.settings

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.work.WorkManager
import com.google.android.material.snackbar.Snackbar
import ru.bellania.trainnote.R
import ru.bellania.trainnote.database.DBHelper

class SettingsFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Version text shown as the summary of the APP_VERSION entry; it is set in setupScreen before
     * any summary update reads it.
     */
    private var appVersion: String? = null
    /**
     * Counts fast consecutive taps on the version entry; it is per instance, while the time of the
     * last tap is kept in the companion object.
     */
    private var clickCount = 0
    /**
     * Cached copy of the stored develop-mode flag, refreshed by setupScreen; while it is true,
     * version taps are ignored.
     */
    private var developMode = false
    private fun getSettingsActivity(): SettingsActivity {
        return super.getActivity() as SettingsActivity
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
        setupScreen()
    }

    override fun onResume() {
        super.onResume()
        getSettingsActivity().setActionBarTitle("Настройки")
        // Registered here and removed in onPause, so changes are only observed while the screen is
        // in the foreground.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        if (key == APP_VERSION) {
            updateAppVersionSummary()
        }
    }

    private fun updateAppVersionSummary() {
        val pref = findPreference<Preference>(APP_VERSION)
        if (pref != null) {
            pref.summary = appVersion
        }
    }

    /**
     * Always returns true after the base call, marking every click as handled; a preference
     * without a key, or with a key not listed here, does nothing further.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        super.onPreferenceTreeClick(preference)
        if (preference.key != null) {
            when (preference.key) {
                LAYOUT_SETTINGS -> openLayoutSettings()
                DB_SETTINGS -> openDatabaseSettings()
                FUEL_SETTINGS -> openFuelSettings()
                HAUL_SETTINGS -> openHaulSetting()
                TARIFF_SETTINGS -> openTariffSettings()
                NAVIGATOR_SETTINGS -> openNavigatorSettings()
                EXPERIMENTAL -> disableExperimentalFunctions()
                APP_VERSION -> setDeveloperMode()
                TIMEZONE_SETTINGS -> openTimeZoneSettings()
            }
        }
        return true
    }

    /**
     * Each open method swaps the sub-screen into R.id.content and adds it to the back stack under
     * its own name, so Back returns to this list.
     */
    private fun openLayoutSettings() {
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.content, LayoutSettingsFragment())
            .addToBackStack("layout")
            .commit()
    }

    private fun openDatabaseSettings() {
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.content, DBSettingsFragment())
            .addToBackStack("db")
            .commit()
    }

    private fun openFuelSettings() {
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.content, FuelSettingsFragment())
            .addToBackStack("fuel")
            .commit()
    }

    private fun openTariffSettings() {
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.content, TarifSettingsFragment())
            .addToBackStack("tarif")
            .commit()
    }

    private fun openTimeZoneSettings() {
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.content, TimeZoneSettingsFragment())
            .addToBackStack("timezone")
            .commit()
    }

    /**
     * Stores develop mode as false and rebuilds visibility, which hides the experimental entry
     * again. It then cancels WorkManager jobs tagged with the backup periodic tag, and reports
     * RESULT_OK with the activity's own intent to whoever launched it.
     */
    private fun disableExperimentalFunctions() {
        val editor = preferenceManager.sharedPreferences.edit()
        editor.putBoolean(DEVELOP_MODE, false)
        editor.apply()
        setupScreen()

        WorkManager.getInstance(this.requireActivity().applicationContext)
            .cancelAllWorkByTag(BackupSettingsFragment.PERIODIC_TAG)

        requireActivity().setResult(Activity.RESULT_OK, requireActivity().intent)
    }

    private fun openNavigatorSettings() {
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.content, NavigatorSettingsFragment())
            .addToBackStack("navigator")
            .commit()
    }

    private fun openHaulSetting() {
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.content, HaulSettingsFragment())
            .addToBackStack("haul")
            .commit()
    }

    /**
     * A tap within 2000 ms of the previous one increments clickCount until it reaches 5; a slower
     * tap resets the count to 0. From a cold start, tap 1 resets, taps 2 to 6 raise the count to
     * 5, and tap 7 enables develop mode. The timestamp is updated after every tap.
     */
    private fun setDeveloperMode() {
        if (!developMode) {
            if (lastVersionTapTime + 2000 > System.currentTimeMillis()) {
                if (clickCount < 5) {
                    clickCount++
                } else {
                    val editor = preferenceManager.sharedPreferences.edit()
                    editor.putBoolean(DEVELOP_MODE, true)
                    editor.apply()
                    setupScreen()

                    // Signals RESULT_OK to the calling activity so it can react to the mode
                    // change.
                    requireActivity().setResult(Activity.RESULT_OK, requireActivity().intent)
                    Snackbar
                        .make(
                            requireView(),
                            "Экспериментальные функции активированы",
                            Snackbar.LENGTH_SHORT
                        )
                        .show()
                }
            } else {
                clickCount = 0
            }
            lastVersionTapTime = System.currentTimeMillis()
        }
    }

    private val isDeveloper: Boolean
        get() = preferenceManager.sharedPreferences.getBoolean(DEVELOP_MODE, false)

    /**
     * Order matters here: appVersion must be assigned before the summary update, and developMode
     * must be read before the experimental entry's visibility is set.
     */
    private fun setupScreen() {
        appVersion = "0.6.9"
        updateAppVersionSummary()
        developMode = isDeveloper
        // Скрываем "Параметры смен" для стандартной версии

        val pref = findPreference<Preference>(HAUL_SETTINGS)
        val prefEx = findPreference<Preference>(EXPERIMENTAL)
        val helper = DBHelper.getInstance(context)
        if (pref != null) {
            pref.isVisible = helper!!.isUserCustom
        }
        if (prefEx != null) {
            prefEx.isVisible = developMode
        }
    }

    companion object {
        const val APP_VERSION = "app_version"
        private const val DB_SETTINGS = "dbSettings"
        private const val LAYOUT_SETTINGS = "layoutSettings"
        private const val FUEL_SETTINGS = "fuelSettings"
        private const val HAUL_SETTINGS = "haulSettings"
        private const val TARIFF_SETTINGS = "loadTariffSettings"
        private const val NAVIGATOR_SETTINGS = "navigator"
        private const val DEVELOP_MODE = "developMode"
        private const val EXPERIMENTAL = "experimentalSettings"
        private const val TIMEZONE_SETTINGS = "loadTimeZoneSettings"
        /**
         * Lives in the companion object, so the tap timing carries over between fragment instances
         * for the life of the process.
         */
        private var lastVersionTapTime: Long = 0
    }
}

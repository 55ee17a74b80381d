/*
 * Placeholder ViewModel for settings, with no state or behavior.
 */
package ru.bellania.trainnote.activityandfragment.settings.ui

import androidx.lifecycle.ViewModel

class SettingsViewModel : ViewModel()

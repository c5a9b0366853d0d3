/*
 * Replaces the settings with the SettingsFactory defaults, puts them in both AlriRa.settings and
 * the caller's ref, then saves them for currentGame.
 */
package cyou.alrira.alrira.fragments

import cyou.alrira.commons.models.Settings
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.models.SettingsFactory
import kotlin.jvm.internal.Ref

suspend fun SettingsFragment.reloadDefaultSettings(settings: Ref.ObjectRef<Settings>) {
    val newSettings = SettingsFactory.loadDefault()
    AlriRa.settings = newSettings
    settings.element = newSettings
    SettingsFactory.save(newSettings, this.currentGame)
}

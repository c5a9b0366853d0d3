/*
 * Keeps launcherFragment.gameEntry in step with a text field, and switchCase says which field.
 * Case 0 matches the typed name against the fragment's suggestions. Case 1 sets the title and the
 * id derived from it, and any other value sets only the version. Only afterTextChanged does work,
 * because the other two callbacks are empty for every case.
 */
package cyou.alrira.alrira.fragments

import android.text.Editable
import android.text.TextWatcher
import cyou.alrira.alrira.utilities.GameEntry
import cyou.alrira.alrira.utilities.LauncherUtils

class SearchTextWatcher(val launcherFragment: LauncherFragment, val switchCase: Int) :
    TextWatcher {
    override fun `onTextChanged`(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        when (switchCase) {
            0 -> {
            }
            1 -> {
            }
            2 -> {
            }
        }
    }

    override fun `beforeTextChanged`(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        when (switchCase) {
            0 -> {
            }
            1 -> {
            }
            2 -> {
            }
        }
    }

    override fun `afterTextChanged`(editable: Editable?) {
        when (switchCase) {
            0 -> {
                // The id is cleared first, and both branches below then set it again.
                `launcherFragment`.`gameEntry`.`id` = ""
                var titles = ArrayList<GameEntry>()
                `launcherFragment`.`suggestions`.forEach {
                    // When editable is null, the nullable String equals gives false for any
                    // non-null title, so nothing is collected.
                    if (editable?.`toString`().equals(it.`title`, ignoreCase = true)) {
                        titles.add(it)
                    }
                }
                // If several suggestions match, differing only in case, the first in suggestions
                // order wins.
                if (!`titles`.isEmpty()) {
                    var title = `titles`[0]
                    `launcherFragment`.`gameEntry`.`id` = `title`.`id`.`toString`()
                    `launcherFragment`.`gameEntry`.`title` = `title`.`title`
                    `launcherFragment`.`gameEntry`.`version` = `title`.`version`
                    // The icon address is built from the matched entry's id.
                    `launcherFragment`.`gameEntry`.`icon` =
                        "https://games.example/catalog/images/" + `title`.`id` + "/icon.webp"
                } else {
                    // With no match the text counts as a custom title. Its id comes from
                    // sanitizeTitle, and the version and icon left from an earlier match are
                    // cleared.
                    `launcherFragment`.`gameEntry`.`title` = editable?.`toString`() ?: ""
                    `launcherFragment`.`gameEntry`.`id` = `LauncherUtils`.`sanitizeTitle`(`launcherFragment`.`gameEntry`.`title`)
                    `launcherFragment`.`gameEntry`.`version` = ""
                    `launcherFragment`.`gameEntry`.`icon` = ""
                }
            }
            1 -> {
                // A null editable gives an empty title, which is still passed through
                // sanitizeTitle.
                `launcherFragment`.`gameEntry`.`title` = if(editable != null) editable.`toString`() else ""
                `launcherFragment`.`gameEntry`.`id` = `LauncherUtils`.`sanitizeTitle`(`launcherFragment`.`gameEntry`.`title`)
            }
            else -> {
                // Only the version changes, so the title and id keep whatever the other watchers
                // set.
                `launcherFragment`.`gameEntry`.`version` = if(editable != null) editable.`toString`() else ""
            }
        }
    }

}

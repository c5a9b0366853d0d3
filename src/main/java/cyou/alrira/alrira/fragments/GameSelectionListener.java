/*
 * Handles taps on the game list in the settings screen. A tap at a new position is mapped to a
 * Game, or to none. The choice is stored as the fragment's selected position and current game, and
 * then that game's settings are applied.
 */
package cyou.alrira.alrira.fragments;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import cyou.alrira.commons.models.Game;

import java.util.List;

public final class GameSelectionListener implements AdapterView.OnItemClickListener {
    public final SettingsFragment settingsFragment;
    public final List games;

    public GameSelectionListener(SettingsFragment settingsFragment, List games) {
        this.settingsFragment = settingsFragment;
        this.games = games;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        Log.d("SettingsFragment", "Index: " + position);
        SettingsFragment fragment = this.settingsFragment;
        // Tapping the position that is already selected does nothing, so settings are not
        // reapplied or reset by a repeated tap.
        if (fragment.getSelectedPosition() != position) {
            fragment.setSelectedPosition(position);
            Game game = null;
            // Position 0 stands for no game; the games start at position 1
            if (position > 0) {
                // For example, position 3 reads games index 2. The list must hold at least
                // position entries, or get throws IndexOutOfBoundsException.
                game = (Game) this.games.get(position - 1);
            }
            fragment.setCurrentGame(game);
            fragment.applySettings(game);
        }
    }
}

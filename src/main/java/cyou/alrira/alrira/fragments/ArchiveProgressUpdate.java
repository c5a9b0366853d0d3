/*
 * A main-thread task that turns a count of finished items into a percentage on the progress bar.
 * It also writes a formatted status message into the text view. The bar's percentage is taken
 * against the size of params, while the message's total is the size of currentStats.
 */
package cyou.alrira.alrira.fragments;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

// Updates the archive progress bar and its message
public final class ArchiveProgressUpdate implements Function0<kotlin.Unit> {
    public final LinearProgressIndicator progressBar;
    public final int doneCount;
    public final List params;
    public final MaterialTextView textView;
    public final ArrayList currentStats;

    public ArchiveProgressUpdate(LinearProgressIndicator progressBar, int doneCount, List params, MaterialTextView textView, ArrayList currentStats) {
        this.progressBar = progressBar;
        this.doneCount = doneCount;
        this.params = params;
        this.textView = textView;
        this.currentStats = currentStats;
    }

    @Override
    public final kotlin.Unit invoke() {
        // The cast to float comes before the division, so the fraction survives; integer division
        // would show 0 until every item is done. Example: doneCount 3 and a params size of 4 give
        // 0.75 × 100 = 75.
        int progress = Math.round((float) this.doneCount / this.params.size() * 100);
        this.progressBar.setProgress(progress);
        MaterialTextView mtv = this.textView;
        // The string resource is formatted with two integers, the done count first and the size of
        // currentStats second.
        String format = mtv.getContext().getResources().getString(2131886297, Integer.valueOf(this.doneCount), Integer.valueOf(this.currentStats.size()));
        mtv.setText(format);
        // Returns Unit so the object fits the Function0 shape that postOnMainThread receives.
        return kotlin.Unit.INSTANCE;
    }
}

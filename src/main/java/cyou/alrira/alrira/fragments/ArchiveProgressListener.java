/*
 * Carries JoiDec archive progress to the launcher screen. Each progress count goes into an
 * ArchiveProgressUpdate, together with the progress bar, the text view and the two lists captured
 * at construction. The fragment then posts that update through postOnMainThread. The listener
 * changes no widget itself; all drawing happens when the posted update runs.
 */
package cyou.alrira.alrira.fragments;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;

import cyou.alrira.alrira.joidec.JoiDec;

import java.util.ArrayList;
import java.util.List;

// Forwards archive progress callbacks to the UI thread
public final class ArchiveProgressListener implements JoiDec.ProgressListener {
    public final LauncherFragment fragment;
    public final LinearProgressIndicator progressBar;
    public final List params;
    public final MaterialTextView textView;
    public final ArrayList currentStats;

    public ArchiveProgressListener(LauncherFragment fragment, LinearProgressIndicator progressBar, List params, MaterialTextView textView, ArrayList currentStats) {
        this.fragment = fragment;
        this.progressBar = progressBar;
        this.params = params;
        this.textView = textView;
        this.currentStats = currentStats;
    }

    @Override
    public final void onProgress(int progress) {
        // A new update object is built on each call, so every posted task keeps its own count even
        // if later calls arrive before it runs.
        fragment.postOnMainThread(new ArchiveProgressUpdate(progressBar, progress, this.params, this.textView, this.currentStats));
    }
}

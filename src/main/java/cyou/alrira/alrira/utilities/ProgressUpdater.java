package cyou.alrira.alrira.utilities;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import cyou.alrira.alrira.R;

/**
 * Runnable that shows download progress. It sets the progress bar to current/total as a rounded
 * percentage and sets the text view to the downloading_message string filled with both formatted
 * sizes.
 */
public final class ProgressUpdater implements Runnable {
    public final ProgressBar progressBar;
    public final long current;
    public final long total;
    public final TextView textView;
    public final Context context;
    public final RuntimeFinder formatter;

    public ProgressUpdater(ProgressBar progressBar, long current, long total, TextView textView, Context context, RuntimeFinder runtimeFinder) {
        this.progressBar = progressBar;
        this.current = current;
        this.total = total;
        this.textView = textView;
        this.context = context;
        this.formatter = runtimeFinder;
    }

    @Override
    public final void run() {
        long current = this.current;
        long total = this.total;
        // Example: current 512 and total 2048 give 0.25 * 100 = 25. The division is float, so
        // total 0 yields NaN (rounded to 0) when current is 0, and infinity (rounded to
        // Integer.MAX_VALUE) otherwise.
        int round = Math.round((((float) current) / ((float) total)) * 100.0f);
        this.progressBar.setProgress(round);
        RuntimeFinder runtimeFinder = this.formatter;
        runtimeFinder.getClass();
        // The single format argument is formatSize(current) + "/" + formatSize(total).
        this.textView.setText(this.context.getString(R.string.downloading_message, RuntimeFinder.formatSize(current) + "/" + RuntimeFinder.formatSize(total)));
    }
}

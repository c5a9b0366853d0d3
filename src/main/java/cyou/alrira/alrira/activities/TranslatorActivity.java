/*
 * Shows one fixed layout resource as its screen and adds nothing else to AppCompatActivity.
 */
package cyou.alrira.alrira.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public final class TranslatorActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(2131492900);
    }
}

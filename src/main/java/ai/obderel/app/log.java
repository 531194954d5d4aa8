/*
 * Opens a screen whose text view mirrors StunnelIntentService.logData; tying the observer to this
 * activity stops updates once the activity is destroyed.
 */
package ai.obderel.app;

import ai.obderel.app.service.StunnelIntentService;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class log extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        TextView logText = findViewById(R.id.logtext);
        StunnelIntentService.logData.observe(this, logText::setText);

    }
}

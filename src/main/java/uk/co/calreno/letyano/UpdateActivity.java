/*
 * Shows a message with two buttons that open URLs given by the caller, one for an app store
 * listing and one for a website. getIntent packs the three strings as extras, and onCreate reads
 * them back and wires each button to an ACTION_VIEW intent for its URL.
 */
package uk.co.calreno.letyano;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class UpdateActivity extends AppCompatActivity {

    private static final String ARG_MESSAGE = "arg_message";
    private static final String ARG_APP_STORE = "arg_app_store";
    private static final String ARG_URL = "arg_url";

    private String displayMessage;
    private String appStoreUrl;
    private String url;

    private TextView text_message;
    private Button button_go_app_store, button_visit_website;

    /**
     * Launch through this method so the extras that onCreate reads are present under the expected
     * keys.
     */
    public static Intent getIntent(Context c, String displayMessage, String appStoreUrl, String url) {

        Intent i = new Intent(c, UpdateActivity.class);

        i.putExtra(ARG_MESSAGE, displayMessage);
        i.putExtra(ARG_APP_STORE, appStoreUrl);
        i.putExtra(ARG_URL, url);

        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update);

        // getExtras is read without a check, so the activity relies on being started with the
        // intent from getIntent.
        displayMessage = getIntent().getExtras().getString(ARG_MESSAGE);
        appStoreUrl = getIntent().getExtras().getString(ARG_APP_STORE);
        url = getIntent().getExtras().getString(ARG_URL);

        text_message = findViewById(R.id.text_message);
        button_go_app_store = findViewById(R.id.button_go_app_store);
        button_visit_website = findViewById(R.id.button_visit_website);

        text_message.setText(displayMessage);

        button_go_app_store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The system chooses which app handles the parsed URL, based on its scheme and
                // host.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(appStoreUrl));

                startActivity(i);
            }
        });

        button_visit_website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));

                startActivity(i);
            }
        });


    }
}

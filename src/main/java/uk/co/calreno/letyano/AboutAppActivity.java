/*
 * Shows the about screen. It reads the installed version name from the package manager into a
 * label and records an analytics hit on opening. It also builds a terms button whose second line
 * is underlined and which opens the terms page in a web view activity.
 */
package uk.co.calreno.letyano;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.calreno.letyano.lib.Constants;
import uk.co.calreno.letyano.lib.ToolbarNamedActivity;

public class AboutAppActivity extends ToolbarNamedActivity {

    private TextView text_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aboutapp);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Constants.addAnalyticsHit(this, "Actions", "Button Press", "Viewed App Info");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        text_version = findViewById(R.id.text_version);

        try {
            // Looking up the app's own package is expected to succeed; if it throws, the trace is
            // printed and the label keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            text_version.setText("Version " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Button button_terms = findViewById(R.id.button_terms);
        String buttonText = "By using Letyano, you agree to our\nTerms of Use and Privacy Policy";
        Spannable spanText = new SpannableString(buttonText);
        // The span starts at the length of the first line, newline included, so only the second
        // line "Terms of Use and Privacy Policy" is underlined; flags 0 give the default span
        // behaviour.
        spanText.setSpan(new UnderlineSpan(), "By using Letyano, you agree to our\n".length(), buttonText.length(), 0);
        button_terms.setText(spanText);

        button_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(WebViewActivity.createIntent(AboutAppActivity.this, "http://terms.example/user-ts-cs/"));
            }
        });

    }

    @Override
    public String getToolbarTitle() {
        return "About App";
    }
}

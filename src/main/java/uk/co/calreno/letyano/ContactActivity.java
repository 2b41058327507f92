/*
 * Contact screen: onCreate inflates the layout, installs the toolbar and wires the email button to
 * a mail intent. The title comes from getToolbarTitle, which the base class reads after onCreate.
 */
package uk.co.calreno.letyano;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import uk.co.calreno.letyano.lib.ToolbarNamedActivity;

/**
 * "Contact Us" from the More tab: its button opens the device's mail app addressed to the
 * contact address.
 */
public class ContactActivity extends ToolbarNamedActivity {

    public static final String CONTACT_EMAIL = "contact@app.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The base class's onPostCreate configures this toolbar through getSupportActionBar, so it
        // has to be set here first.
        setSupportActionBar(toolbar);

        Button button_email = findViewById(R.id.button_email);
        button_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto: URI goes to apps that handle mail links, so the
                // chosen app opens with the recipient already filled in.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + CONTACT_EMAIL)));
            }
        });
    }

    @Override
    public String getToolbarTitle() {
        return "Contact Us";
    }
}

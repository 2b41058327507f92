/*
 * A menu entry holding a title, an icon resource and an intent; an entry without an intent counts
 * as a section title, and the one-argument constructor makes one with icon -1.
 */
package uk.co.calreno.letyano.models;

import android.content.Intent;

public class MoreOption {
    public String title;
    public int icon;
    public Intent intent;

    public MoreOption(String title) {
        create(title, -1, null);
    }

    public MoreOption(String title, int icon, Intent intent) {
        create(title, icon, intent);
    }

    public void create(String title, int icon, Intent intent) {
        this.title = title;
        this.icon = icon;
        this.intent = intent;
    }

    public boolean isTitle() {
        return intent == null;
    }
}

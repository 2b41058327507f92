// Stand-in for the Fabric SDK: keeps the context and kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private final Context context;
    private final Kit[] kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric(context, kits);
    }
}

package uk.co.calreno.letyano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host here (run by the README's start command, not by the plain test command): the backend
 * replacement starts and the app points at it, the device gets the location permission and a location
 * (-Ddevice.lat, -Ddevice.lng), the launcher activity starts and, as Android would, the activity it starts in
 * turn; then a screenshot goes to target/start.png and the texts on screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("backend replacement at " + System.getProperty("letyano.base_url"));
        setDeviceLocation(Double.parseDouble(System.getProperty("device.lat", String.valueOf(LAT))),
                Double.parseDouble(System.getProperty("device.lng", String.valueOf(LNG))));
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null) {
            shown = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle();
        }
        View decor = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("app.buildDir", "target"), "start.png");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println(shown.getClass().getSimpleName() + " on screen, screenshot " + out.getAbsolutePath());
        for (String text : texts(decor)) System.out.println("  " + text);
    }
}

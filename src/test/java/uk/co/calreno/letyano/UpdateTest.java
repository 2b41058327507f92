/*
 * Checks how MainActivity handles the backend's app/android reply, whose version and forced flag
 * come from the backend.app_version and backend.force_update system properties. A forced update
 * must hand over to UpdateActivity and finish the asking screen. An optional one shows a dialog
 * with a Yes button once. A version that is not a number must not stop start-up.
 */
package uk.co.calreno.letyano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uk.co.calreno.letyano.lib.Constants;

/** The backend's app/android names a version above the app's 1.0. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTestBase {

    @After
    public void clearSettings() {
        System.clearProperty("backend.app_version");
        System.clearProperty("backend.force_update");
    }

    @Test
    public void forcedUpdateShowsTheMandatoryMessageAndFinishesTheScreenThatAsked() throws Exception {
        System.setProperty("backend.app_version", "2.0");
        System.setProperty("backend.force_update", "1");
        signUpAndLogIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // UpdateActivity is read only once main has both started the next activity and begun
        // finishing.
        waitFor("the update screen", () -> shadowOf(main).peekNextStartedActivity() != null && main.isFinishing());

        UpdateActivity update = next(main, UpdateActivity.class);
        assertEquals("This version of the app is no longer supported.\nPlease update to carry on.",
                ((TextView) update.findViewById(R.id.text_message)).getText().toString());
        update.findViewById(R.id.button_go_app_store).performClick();
        assertEquals(Constants.APP_STORE_URL, shadowOf(update).getNextStartedActivity().getDataString());
    }

    @Test
    public void optionalUpdateDialogShowsOnceAndYesOpensTheUrl() throws Exception {
        System.setProperty("backend.app_version", "2.0");
        signUpAndLogIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("app/android", () -> main.hasInited);
        // Several dialogs may have been shown, so the update dialog is the one holding button_yes.
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.button_yes) != null).findFirst().get();
        assertTrue(dialog.isShowing());
        assertEquals("A new version of the app is available.\nWould you like to update now?",
                ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());

        dialog.findViewById(R.id.button_yes).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(System.getProperty("letyano.base_url").replace("v1/", ""), opened.getDataString());
        assertFalse(dialog.isShowing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("app/android again", () -> again.hasInited);
        // A second MainActivity gets the same reply. A count still at 1 shows the update offer is
        // not made again.
        long updateDialogs = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.button_yes) != null).count();
        assertEquals(1, updateDialogs);
    }

    @Test
    public void initReplyWithAVersionThatIsNoNumberStillEndsInit() throws Exception {
        // "2.0-beta" is not a JSON number, so BackendServer sends the version as a string. The
        // test passes once hasInited turns true.
        System.setProperty("backend.app_version", "2.0-beta");
        signUpAndLogIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("app/android", () -> main.hasInited);
    }
}

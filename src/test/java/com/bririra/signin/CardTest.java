/*
 * Checks the card look-up screen, reached from the registration form or from the profile menu.
 * Cards are found by number, by phone number or by a barcode read from the camera preview. Lookups
 * by number or phone ask for the last name before the card is accepted. An accepted card finishes
 * the screen, and its result goes back to the opener through returnResult. After that the tests
 * check the filled form or the profile's card list, and what the server stored.
 */
package com.bririra.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.android.volley.TimeoutError;
import com.bririra.R;
import com.bririra.activity.GetCardActivity;
import com.bririra.activity.MyProfileActivity;
import com.bririra.activity.RegisterActivity;
import com.bririra.fragment.CardInputFragment;
import com.bririra.fragment.CardLookupFragment;
import com.bririra.ui.view.CameraView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class CardTest extends SignInCase {

    /**
     * Both are set by openFromForm, and form() reads register, so tests calling form() must open
     * through it.
     */
    private RegisterActivity register;
    private GetCardActivity getCard;

    /** Opens the card look-up from the registration form's loyalty card button. */
    private void openFromForm() {
        register = openRegistration("ShurSave Express");
        click(register, R.id.action_loyalty_card);
        getCard = follow(register, GetCardActivity.class);
    }

    /** The form as filled from a card: prefix, name, address, state, card number, and the flipper's child shown. */
    private String form() {
        // Gives one line like "Mrs. Jane Carter, 58 Oak Lane, Philadelphia PA 19103, 3456789 1".
        // The last number is the index of the child the form's flipper shows.
        return String.format("%s %s %s, %s, %s %s %s, %s %d", register.<Spinner>findViewById(R.id.name_prefix).getSelectedItem(),
                text(register, R.id.first_name), text(register, R.id.last_name), text(register, R.id.address1),
                text(register, R.id.edit_city), register.<Spinner>findViewById(R.id.edit_state).getSelectedItem(),
                text(register, R.id.edit_zip), text(register, R.id.loyalty_card_number),
                register.<ViewFlipper>findViewById(R.id.flipper).getDisplayedChild());
    }

    @Test
    public void findsACardByNumberCheckingTheLastNameAndFillsTheForm() throws Exception {
        openFromForm();
        EditText number = field(getCard, R.id.card_number);
        typeDone(number, "413456789");
        // The number is found, and the screen asks for the last name before it accepts the card.
        assertEquals("Verification: Please verify the last name associated with this card.", alertText());
        answer("Cartier");
        // A last name that does not match is handled as an unknown card. Confirming the message
        // leaves the look-up screen open.
        assertEquals("Verification: The card entered is not in our system, however we will add it. Please enter your "
                + "information manually.", alertText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(getCard.isFinishing());

        typeDone(number, "413456789");
        // The mixed-case "cARTER" is accepted, so this look-up compares last names without regard
        // to case.
        answer("cARTER");
        assertTrue(getCard.isFinishing());
        returnResult(getCard, register);
        // The form holds 3456789, which is the typed 413456789 without its first two digits.
        assertEquals("Mrs. Jane Carter, 58 Oak Lane, Philadelphia PA 19103, 3456789 1", form());

        // The card goes with the registration, and the server puts it on the new account.
        for (int id : new int[] {R.id.email, R.id.email_repeat}) {
            field(register, id).setText(NEW_USER);
        }
        for (int id : new int[] {R.id.password, R.id.password_repeat}) {
            field(register, id).setText("pass123");
        }
        click(register, R.id.action_register);
        press(DialogInterface.BUTTON_POSITIVE);
        // The server account created from the form holds the card under pos_id 3456789.
        JSONArray cards = ((JSONObject) onServer(NEW_USER, "pass123")).getJSONArray("cards");
        assertEquals("3456789", cards.getJSONObject(0).getString("pos_id"));
    }

    @Test
    public void anUnknownCardShowsTheError() {
        getCard = Robolectric.buildActivity(GetCardActivity.class).setup().get();
        // A number too short to hold the two leading digits is not looked up.
        typeDone(field(getCard, R.id.card_number), "4");
        assertNull(ShadowDialog.getLatestDialog());
        typeDone(field(getCard, R.id.card_number), "419999999");
        assertEquals("There was an error: Card not found", alertText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(getCard.isFinishing());
        // A timeout, an error without a message, shows the error too.
        ((CardInputFragment) getCard.getFragmentManager().findFragmentById(R.id.container)).onErrorResponse(new TimeoutError());
        assertEquals("There was an error: Could not find card information", alertText());
    }

    /** Rotated, the screen keeps its one card input, which still looks cards up. */
    @Test
    public void aRotationKeepsOneCardInput() {
        // Recreating right after setup stands in for a rotation before any input.
        getCard = Robolectric.buildActivity(GetCardActivity.class).setup().recreate().get();
        settle();
        // One child in the container means the input fragment was not added a second time when the
        // activity came back.
        assertEquals(1, getCard.<ViewGroup>findViewById(R.id.container).getChildCount());
        typeDone(field(getCard, R.id.card_number), "419999999");
        assertEquals("There was an error: Card not found", alertText());
    }

    @Test
    public void findsACardByPhoneNumber() throws Exception {
        openFromForm();
        // Switches the screen to look-up by phone number.
        click(getCard, R.id.action_altcarduser);
        EditText phone = field(getCard, R.id.card_phone_number);
        typeDone(phone, "(215) 555-0199");
        assertEquals("There was an error: No card was found for that phone number.", alertText());
        // After a failed phone look-up the field is cleared.
        assertEquals("", phone.getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        ((CardLookupFragment) getCard.getFragmentManager().findFragmentById(R.id.container)).onErrorResponse(new TimeoutError());
        assertEquals("There was an error: Could not find card information", alertText());
        press(DialogInterface.BUTTON_POSITIVE);

        // Here the last name must match exactly; a mismatch leaves the screen as it is.
        typeDone(phone, "(215) 555-0142");
        // The lowercase "carter" is refused here, unlike the number look-up, and the screen stays
        // open.
        answer("carter");
        assertFalse(getCard.isFinishing());
        typeDone(phone, "(215) 555-0142");
        answer("Carter");
        assertTrue(getCard.isFinishing());
        returnResult(getCard, register);
        assertEquals("Mrs. Jane Carter, 58 Oak Lane, Philadelphia PA 19103, 3456789 1", form());
    }

    /** A camera preview frame (luminance plane) showing the EAN-13 barcode of the digits. */
    private static byte[] frame(String digits, int width, int height) {
        BitMatrix code = new EAN13Writer().encode(digits, BarcodeFormat.EAN_13, width, height);
        // The array is a width by height luminance plane followed by half that size again, the
        // size of a 4:2:0 preview frame. For 320 by 240 that is 76800 plus 38400, or 115200 bytes,
        // and the extra part stays zero.
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Dark modules become 0 and light ones 255, so the bars read as black on white.
                frame[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void scansACardAndAddsItToTheProfile() throws Exception {
        // The camera feature is switched on before the screen opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        signIn();
        MyProfileActivity profile = openAccount(MyProfileActivity.class);
        shadowOf(profile).clickMenuItem(R.id.action_addcard);
        getCard = follow(profile, GetCardActivity.class);

        // The helper flips to the camera preview; once the flip ends the camera opens and shows its preview.
        click(getCard, R.id.action_start_scan);
        ViewFlipper flipper = getCard.findViewById(R.id.flipper);
        // Child 1 of the flipper is the camera preview.
        assertEquals(1, flipper.getDisplayedChild());
        // The camera is opened only once the flip animation ends, so the test ends it by hand.
        endAnimation(flipper.getInAnimation());
        assertFalse(field(getCard, R.id.card_number).isEnabled());
        // The fragment's camera is read through reflection, so the preview state can be checked on
        // the shadow.
        Camera camera = ReflectionHelpers.getField(getCard.getFragmentManager().findFragmentById(R.id.container), "mCamera");
        assertNotNull(camera);
        CameraView preview = (CameraView) ((ViewGroup) getCard.findViewById(R.id.cameraPreview)).getChildAt(0);
        // The preview's surface callbacks are run by hand with the view's own holder, which starts
        // the preview.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Parameters parameters = camera.getParameters();
        // The preview size matches the frame helper's width and height, so the frame can be read
        // as an image of that size.
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);

        // A frame without a barcode changes nothing; the card's barcode (EAN-13, 0 41 pos_id, check digit) is read.
        shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        assertTrue(shadowOf(camera).isPreviewing());
        shadowOf(camera).invokePreviewCallback(frame("041004567890", 320, 240));
        // A read barcode releases the camera, puts the digits in the card number field and flips
        // back to child 0.
        assertTrue(shadowOf(camera).isReleased());
        assertEquals("41004567890", text(getCard, R.id.card_number));
        assertEquals(0, flipper.getDisplayedChild());
        waitUntil(getCard::isFinishing);

        returnResult(getCard, profile);
        ViewGroup cards = profile.findViewById(R.id.card_container);
        // The profile's last card row shows the number the scanned card was saved under.
        assertEquals("414567890", text(cards.getChildAt(cards.getChildCount() - 1), R.id.txt_card_number));
        // Waits until the server's account lists three cards, the scanned one among them.
        waitUntil(() -> account().optJSONArray("cards").length() == 3);
    }
}

/*
 * Drives the MivaRa activity under Robolectric through its screens: activation code entry, new-PIN
 * entry, the password screen, PIN entry on reopen, the wipe after repeated wrong PINs, replacing a
 * token from the info button, and a token provisioned from an asset. Helpers type into fields,
 * press Enter and read the latest toast. expected() recomputes each shown password with
 * generateOTP, so screens are checked against the algorithm. The token persists in mivara.dat
 * between activities within one test, which is why reopen() finds the PIN-only screen.
 */
package com.MivaRa.pinToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.MivaRa.LocalFileTest;
import com.MivaRa.OneTimePasswordAlgorithm;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MivaRaTest {

	private static final String CODE = "123456";
	private static final String PIN = "1234";
	// the counter that NewSeed gives a new token
	private static final long FIRST = 0x075bcd15L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static MivaRa start() {
		return Robolectric.buildActivity(MivaRa.class).setup().get();
	}

	private static void type(MivaRa activity, int id, String text) {
		EditText field = activity.findViewById(id);
		field.setText(text);
		shadowOf(activity).setCurrentFocus(field);
	}

	private static void enter(MivaRa activity, int id) {
		// Only an ACTION_UP Enter is sent, with no matching down event.
		activity.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	private static void message(int id) {
		// Toasts use a custom layout, so their text is read from the toast_text view and compared
		// with the string resource.
		TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
		assertEquals(text.getContext().getString(id), text.getText().toString());
	}

	private static String shown(MivaRa activity) {
		return ((EditText) activity.findViewById(R.id.EditText01)).getText().toString();
	}

	private static boolean activationScreen(MivaRa activity) {
		// Both screens use EditText01; only the password screen has Button01, which tells them
		// apart.
		return activity.findViewById(R.id.EditText01) != null && activity.findViewById(R.id.Button01) == null;
	}

	private static String expected(byte[] seed, long counter, int digits, boolean checksum, int offset) {
		String otp = OneTimePasswordAlgorithm.generateOTP(seed, ByteBuffer.allocate(8).putLong(counter).array(),
				digits, checksum, offset);
		// Passwords are shown split with a space, the first half taking length / 2: 6 digits as 3
		// + 3, 9 as 4 + 5.
		return otp.substring(0, otp.length() / 2) + " " + otp.substring(otp.length() / 2);
	}

	private static String expected(String code, long counter) {
		// A typed code becomes a seed of its ASCII bytes zero-padded to 20, and its length sets
		// the digit count, with no checksum and offset 16. For example, "123456" gives 6-digit
		// passwords.
		return expected(Arrays.copyOf(code.getBytes(), 20), counter, code.length(), false, 16);
	}

	private static MivaRa newToken() {
		MivaRa activity = start();
		type(activity, R.id.EditText01, CODE);
		enter(activity, R.id.EditText01);
		type(activity, R.id.PIN, PIN);
		type(activity, R.id.PIN2, PIN);
		// Enter on the second PIN field submits both fields.
		enter(activity, R.id.PIN2);
		return activity;
	}

	private static MivaRa reopen() {
		MivaRa activity = start();
		// PIN2 hidden means the activity asks for the existing PIN rather than a new one.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.PIN2).getVisibility());
		return activity;
	}

	@Test
	public void activationCodeOpensTheNewPinScreen() {
		MivaRa activity = start();
		assertTrue(activationScreen(activity));
		type(activity, R.id.EditText01, "12345");
		enter(activity, R.id.EditText01);
		// Five digits are refused with a warning, and the PIN screen does not open.
		message(R.string.alert_activation_code_warning);
		assertNull(activity.findViewById(R.id.PIN));

		type(activity, R.id.EditText01, CODE);
		enter(activity, R.id.EditText01);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.PIN2).getVisibility());
	}

	@Test
	public void newPinShowsPasswordsAndCopiesThem() {
		MivaRa activity = start();
		type(activity, R.id.EditText01, CODE);
		enter(activity, R.id.EditText01);
		type(activity, R.id.PIN, PIN);
		type(activity, R.id.PIN2, "4321");
		enter(activity, R.id.PIN2);
		// Mismatched PINs, then a 3-digit pair, are each refused with their own message before the
		// 4-digit pair is taken.
		message(R.string.new_pin_error);
		type(activity, R.id.PIN, "123");
		type(activity, R.id.PIN2, "123");
		enter(activity, R.id.PIN2);
		message(R.string.alert_pin);

		type(activity, R.id.PIN, PIN);
		type(activity, R.id.PIN2, PIN);
		enter(activity, R.id.PIN2);
		assertEquals(expected(CODE, FIRST), shown(activity));
		// The token file exists as soon as the first password is shown.
		assertTrue(activity.getFileStreamPath("mivara.dat").exists());

		// Button01 shows the next password, one counter step on.
		activity.findViewById(R.id.Button01).performClick();
		String next = shown(activity);
		assertEquals(expected(CODE, FIRST + 1), next);

		activity.findViewById(R.id.ButtonCopy).performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard gets the password without the display space.
		assertEquals(next.replace(" ", ""), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		message(R.string.copy_message);
	}

	@Test
	public void reopenedTokenAsksThePinAndGoesOn() {
		newToken();
		MivaRa activity = reopen();
		type(activity, R.id.PIN, PIN);
		enter(activity, R.id.PIN);
		// Reopening shows FIRST + 1, matching LocalFile's load, which returns the counter one
		// above the saved value.
		assertEquals(expected(CODE, FIRST + 1), shown(activity));
	}

	@Test
	public void wrongPinsCountDownThenWipeTheToken() {
		newToken();
		MivaRa activity = reopen();
		// Four wrong PINs bring the four countdown warnings in this order; the fifth clears the
		// data.
		int[] left = { R.string.wrong_pin4, R.string.wrong_pin3, R.string.wrong_pin2, R.string.wrong_pin1 };
		for (int warning : left) {
			type(activity, R.id.PIN, "9999");
			enter(activity, R.id.PIN);
			message(warning);
		}
		type(activity, R.id.PIN, "9999");
		enter(activity, R.id.PIN);
		message(R.string.clear_data);
		assertTrue(activationScreen(activity));
		assertFalse(activity.getFileStreamPath("mivara.dat").exists());
		// The file is gone, so a fresh start opens on activation too.
		assertTrue(activationScreen(start()));
	}

	@Test
	public void infoGoesBackOrReplacesTheTokenAfterConfirmation() {
		MivaRa activity = newToken();
		String password = shown(activity);
		activity.findViewById(R.id.info_button).performClick();
		assertTrue(activationScreen(activity));
		// Back from the info screen returns to the same password without moving the counter.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(password, shown(activity));

		activity.findViewById(R.id.info_button).performClick();
		type(activity, R.id.EditText01, "87654321");
		enter(activity, R.id.EditText01);
		// A new code while a token exists raises a confirmation dialog, and the activation screen
		// stays until it is accepted.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(activationScreen(activity));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the positive button posted before the screen is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.PIN2).getVisibility());
		type(activity, R.id.PIN, PIN);
		enter(activity, R.id.PIN);
		// The old PIN still unlocks, and the password now comes from the new 8-digit code at
		// FIRST.
		assertEquals(expected("87654321", FIRST), shown(activity));
	}

	@Test
	public void provisionedTokenAskForANewPinAndFollowsItsConfiguration() throws Exception {
		File apk = folder.newFile("provisioned.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// The Base64 configuration goes in as the asset MivaRa.dat inside a zip standing as an
			// APK.
			zip.putNextEntry(new ZipEntry("assets/MivaRa.dat"));
			zip.write(LocalFileTest.provisioned(1, 5, 3, 8, 1).getBytes());
		}
		ActivityController<MivaRa> controller = Robolectric.buildActivity(MivaRa.class).create();
		// The asset path is added after create but before start; 0 means it was not added.
		assertNotEquals(0, controller.get().getAssets().addAssetPath(apk.getPath()));
		MivaRa activity = controller.start().postCreate(null).resume().visible().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.PIN2).getVisibility());
		type(activity, R.id.PIN, PIN);
		type(activity, R.id.PIN2, PIN);
		enter(activity, R.id.PIN2);
		// The password follows the provisioned values: seed SEED, counter 5, 8 digits plus the
		// checksum digit (9 shown), and offset 3.
		assertEquals(expected(LocalFileTest.SEED, 5, 8, true, 3), shown(activity));
	}
}

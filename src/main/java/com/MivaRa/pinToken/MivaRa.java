/*
 * An Android activity that runs a PIN-protected one-time-password token. Each resume calls
 * startToken, which loads conf from a private file or a bundled asset and then shows either the
 * activation-code screen or the PIN screen. A PIN is checked by encrypting it with the stored date
 * and comparing the result with the stored value. A match decrypts the seed and shows OTPs, while
 * misses count down a stored counter that clears everything at zero. onPause finishes the
 * activity, so each return starts the flow over.
 */
package com.MivaRa.pinToken;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.MivaRa.Base64;
import com.MivaRa.LocalFile;
import com.MivaRa.OneTimePasswordAlgorithm;
import com.MivaRa.PBECrypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MivaRa extends Activity {
	
	/**
	 * True while the activation screen was opened from the info button, so that Back returns to
	 * the OTP screen.
	 */
	private boolean infoBack=false;
	/**
	 * The OTP text shown before the info screen, restored by onKeyDown.
	 */
	private String tmpOTP="";
	int  State = STATE_ACTIVATION_CODE;
	/**
	 * Values for conf.cryptedSeed: 0 means the seed is held in clear, 1 means it is still
	 * encrypted under the PIN, and -1 means it was read from the bundled asset.
	 */
	private static final int STATE_NOT_CRYPTED = 0;
	private static final int STATE_ACTIVATION_CODE = 1;
	
	private static final int STATE_CRYPTED = 1;
	
	private static final int STATE_ACTIVATION_SPECIAL_CASE = -1;
	/**
	 * Screen values stored in State.
	 */
	private static final int STATE_DISPLAY_OTP = 2;
	private static final int STATE_PIN = 3;
	/**
	 * Also the preference file name and the key under which the encrypted PIN is stored.
	 */
	private static final String packageName = "com.MivaRa";
	private static final String counter = packageName + ".counter";
	private static final String appDate = packageName + ".date";
	private static final String lock = packageName + ".lock";
	/**
	 * Used both when a PIN is stored and when it is checked, so both sides see the same value.
	 */
	private static final int ITERATION = 50;
	private static final int PIN_TRIES = 5;
	/**
	 * The PIN entered in this session, used to decrypt the seed and to save the configuration.
	 */
	private String pin = "";
	private SharedPreferences prefs;

    

	/**
	 * Only removes the title bar; all setup runs in onResume, because onPause finishes the
	 * activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

	}

	/**
	 * Must run before the other flow methods, since it sets prefs and a fresh conf that they read.
	 */
	private void startToken() {

		prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE);
		conf = new LocalFile();

		if (prefs.getBoolean(lock, false)) {
			lockDevice();
			return;
		}

		if (!LoadConfiguration()) {
			try {
				AssetManager assetManager = getAssets();
				// With no saved configuration, one is read from the bundled asset, taking
				// available() as its full size. The seed is marked -1 so OTPView will not decrypt
				// it. Any exception is ignored.
				InputStream myInput = assetManager.open("MivaRa.dat");
				int ch;
				ch = myInput.available();
				if (ch > 0) {
					byte[] myBuffer1 = new byte[ch];
					myInput.read(myBuffer1);
					String configString = new String(myBuffer1);
					conf.getInstallConfiguration(configString);
					conf.cryptedSeed = STATE_ACTIVATION_SPECIAL_CASE;
				}
				myInput.close();

			} catch (Exception e) {
			}
		}

		// With no configuration the activation code comes first; NewSeed then marks conf as
		// configured, and verifyPIN follows.
		if (!conf.iHasConfiguration) {
			conf.cryptedSeed = STATE_NOT_CRYPTED;
			EnterActivationCode();
		} else {
			verifyPIN();
		}

	}

	/**
	 * Clears the flag first, so a missing file yields false. The saved file is written by CalcOTP
	 * with the PIN, so its seed is marked as encrypted.
	 */
	private boolean LoadConfiguration() {
		conf.iHasConfiguration = false;
		try {
			FileInputStream fis = openFileInput("mivara.dat");
			conf.LoadConfiguration(fis);
			conf.cryptedSeed = STATE_CRYPTED;
		} catch (FileNotFoundException e) {
			return conf.iHasConfiguration;
		}
		return conf.iHasConfiguration;

	}

	/**
	 * Needs pin to be set, because a seed marked encrypted is decrypted with it here and then
	 * marked clear, so later calls skip the decryption.
	 */
	private void OTPView() {

		
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		if (conf.cryptedSeed == STATE_CRYPTED) {
			conf.decryptSeed(pin);
			conf.cryptedSeed = STATE_NOT_CRYPTED;
		}

		State = STATE_DISPLAY_OTP;
		// The main layout must be set before CalcOTP and SetButton, which look up its views.
		setContentView(R.layout.main);
		CalcOTP();
		SetButton();
		
	}

	/**
	 * With a stored PIN value only the first field is shown. Without one, the user picks a new PIN
	 * in both fields, and the key listener sits on the second.
	 */
	private void verifyPIN() {
		
		State = STATE_PIN;
		infoBack = false;
		pin = "";
		setContentView(R.layout.new_password_layout);

		EditText confirmPinTextView = (EditText) findViewById(R.id.PIN);
		EditText newPinTextView = (EditText) findViewById(R.id.PIN2);
		newPinTextView.setText("");

		final EditText pinInputView;
		confirmPinTextView.setText("");
		confirmPinTextView.requestFocus();

		// a stored PIN hash means only the PIN has to be entered, otherwise a new PIN is chosen
		if (prefs.getString(packageName, null) != null) {
			newPinTextView.setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.pin_text2))
					.setVisibility(View.INVISIBLE);
			((TextView) findViewById(R.id.pin_text))
					.setText(R.string.enter_pin);
			pinInputView = confirmPinTextView;
		} else {
			pinInputView = (EditText) findViewById(R.id.PIN2);
			confirmPinTextView = (EditText) findViewById(R.id.PIN);
		}
		// A missing counter reads as 100 and is cut to PIN_TRIES, so a fresh start gets five
		// tries.
		if (prefs.getInt(counter, 100) > PIN_TRIES) {
			prefs.edit().putInt(counter, PIN_TRIES).commit();
		}

		pinInputView.setOnKeyListener(new OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Once the counter is zero or missing, any key locks the device. Otherwise only
				// Enter key-up is handled, and returning false lets the field handle the other
				// keys.
				if (prefs.getInt(counter, -1) > 0) {
					if (keyCode == KeyEvent.KEYCODE_ENTER
							&& event.getAction() == KeyEvent.ACTION_UP) {

						EditText confirmPinTextView = (EditText) findViewById(R.id.PIN);
						int pin_len = confirmPinTextView.getText().length();

						if ((pin_len < 4) || (pin_len > 8)) {
							sendMessage(getString(R.string.alert_pin));
							return false;
						}

						String salt = "TkpfHm6plIjx4FhoOwMy9ru==";
						byte[] salt_array = Base64.decode(salt);
						String date;
						String pin;
						// For a new PIN both fields must match. The current time becomes the
						// stored date fed to the encryption, and the result is stored under
						// packageName.
						if (prefs.getString(packageName, null) == null) {
							EditText newPinTextView = (EditText) findViewById(R.id.PIN2);
							String confirmPin = confirmPinTextView.getText()
									.toString();
							String newPin = newPinTextView.getText().toString();
							if (!confirmPin.equals(newPin)) {
								sendMessage(getString(R.string.new_pin_error));
								return false;
							}
							MivaRa.this.pin = confirmPinTextView.getText().toString();
							date = Long.toString(System.currentTimeMillis());
							Editor edit = prefs.edit();
							edit.putString(appDate, date);
							edit.putString(packageName, PBECrypto.encrypt(MivaRa.this.pin,
									date, salt_array, ITERATION));
							edit.commit();
							OTPView();
						} else {

							// The typed PIN is encrypted with the stored date and salt and then
							// compared as a string with the stored value. If either value is
							// missing, the key is not consumed.
							date = prefs.getString(appDate, null);
							pin = prefs.getString(packageName, null);
							if ((date != null) && (pin != null)) {
								String en_pin = PBECrypto.encrypt(
										confirmPinTextView.getText().toString(),
										date, salt_array, ITERATION);
								if (en_pin.equals(pin)) {
									MivaRa.this.pin = confirmPinTextView
											.getText().toString();
									prefs.edit().putInt(counter, PIN_TRIES)
											.commit();
									OTPView();
								} else {
									// Each miss lowers the counter by one: from 5 a miss leaves 4
									// and shows wrong_pin4, and the fifth miss in a row reaches 0,
									// which clears all preferences and locks.
									int counter_value = prefs.getInt(counter,
											-1);
									counter_value--;
									prefs.edit().putInt(counter, counter_value)
											.commit();
									switch (counter_value) {
									case 0:
										prefs.edit().clear().commit();
										lockDevice();
										break;
									case 1:
										sendMessage(getString(R.string.wrong_pin1));
										break;
									case 2:
										sendMessage(getString(R.string.wrong_pin2));
										break;
									case 3:
										sendMessage(getString(R.string.wrong_pin3));
										break;
									case 4:
										sendMessage(getString(R.string.wrong_pin4));
										break;
									}
								}
							} else {
								return false;
							}
						}
						return true;
					}
				} else {
					lockDevice();
				}
				return false;
			}

		});

	}

	/**
	 * Unless the lock flag is set, removes the four preference keys and deletes both configuration
	 * files. It then reruns startToken, which falls back to the asset or to the activation screen.
	 */
	private void lockDevice() {
		
		setContentView(R.layout.new_password_layout);
		if (!prefs.getBoolean(lock, false)) {
			prefs.edit().remove(counter).commit();
			prefs.edit().remove(appDate).commit();
			prefs.edit().remove(packageName).commit();
			prefs.edit().remove(lock).commit();
			File file = getApplicationContext().getFileStreamPath(
					"mivara.dat");
			if (file.exists())
				file.delete();
			file = getApplicationContext().getFileStreamPath("MivaRa.dat");
			if (file.exists())
				file.delete();
		}
		startToken();
		// Sent after startToken, so the message appears over the new screen.
		sendMessage(getString(R.string.clear_data));

	}

	@Override
	public void onResume() {
		super.onResume();
		startToken();
	}

	/**
	 * Finishing here drops the in-memory PIN, so a return runs startToken again and asks for the
	 * PIN.
	 */
	@Override
	public void onPause() {
		super.onPause();
		finish();
	}

	/**
	 * Accepts 6 to 8 characters on Enter key-up, and NewSeed makes that length the OTP digit
	 * count. When a token is already configured, a dialog must confirm replacing the seed; Cancel
	 * changes nothing.
	 */
	public void EnterActivationCode() {
		
		State = STATE_ACTIVATION_CODE;
		setContentView(R.layout.seedlayout);
		EditText activationCodeView = (EditText) findViewById(R.id.EditText01);
		activationCodeView.setText("");
		activationCodeView.requestFocus();
		activationCodeView.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == android.view.KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					EditText codeView = (EditText) findViewById(R.id.EditText01);
					int ac_len = codeView.getText().length();

					if ((ac_len < 6) || (ac_len > 8)) {
						sendMessage(getString(R.string.alert_activation_code_warning));
						return false;
					}
					if (!conf.iHasConfiguration) {
						MivaRa.this.NewSeed();
						MivaRa.this.verifyPIN();
					} else {
						AlertDialog.Builder b = new AlertDialog.Builder(
								MivaRa.this);

						b.setTitle(R.string.reset_seed);
						b.setMessage(R.string.ok_continue);
						b.setIcon(R.drawable.icon);
						b.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						b.setPositiveButton(R.string.ok_btn,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										MivaRa.this.NewSeed();
										MivaRa.this.verifyPIN();
									}
								});
						b.show();
					}

				}
				return false;
			}
		});

	}

	/**
	 * Reads the code from EditText01, so it must run while seedlayout is shown. An iChecksum of 0
	 * turns the checksum off in CalcOTP.
	 */
	public void NewSeed() {
		EditText pw = (EditText) findViewById(R.id.EditText01);
		int pw_len = pw.getText().length();
		conf.iVersion = 1;
		// CalcOTP copies index p to byte p, so the moving factor starts as the bytes 00 00 00 00
		// 07 5B CD 15.
		conf.iIncrementalCounter_int[7] = 0x15;
		conf.iIncrementalCounter_int[6] = 0xcd;
		conf.iIncrementalCounter_int[5] = 0x5b;
		conf.iIncrementalCounter_int[4] = 7;
		conf.iIncrementalCounter_int[3] = 0;
		conf.iIncrementalCounter_int[2] = 0;
		conf.iIncrementalCounter_int[1] = 0;
		conf.iIncrementalCounter_int[0] = 0;
		conf.iTruncationOffset = 16;
		conf.iDigitLength = (short) pw_len;
		conf.iChecksum = 0;
		conf.iHasConfiguration = true;
		conf.iSeed = new byte[20];
		// default seed; its first bytes are replaced by the activation code
		byte[] source = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
		for (int i = 0; i < 20; i++) {
			conf.iSeed[i] = source[i];
		}
		// The code's chars overwrite the first seed bytes with their low eight bits: "123456" puts
		// 0x31 to 0x36 in bytes 0 to 5 and leaves the other 14 bytes at zero.
		int i = 0;
		while (i < pw_len) {
			conf.iSeed[i] = (byte) pw.getText().charAt(i);
			i++;
		}
	}

	/**
	 * The handlers look up views by id, so this must follow setContentView of the main layout.
	 */
	public void SetButton() {
		ImageButton b = (ImageButton) this.findViewById(R.id.Button01);
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CalcOTP();
			}
		});
		b = (ImageButton) this.findViewById(R.id.ButtonCopy);
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CopyOTP();
			}
		});
		b = (ImageButton) this.findViewById(R.id.info_button);
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				InfoOTP();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on the info screen rebuilds the OTP screen and restores its text instead of leaving
		// the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (infoBack)) {
			infoBack = false;
			State = STATE_DISPLAY_OTP;
			setContentView(R.layout.main);
			SetButton();
			EditText otp = (EditText) findViewById(R.id.EditText01);
			otp.setText(tmpOTP);
			tmpOTP = "";
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Saves the shown OTP and marks the seed as clear, since OTPView already decrypted it. A
	 * confirmed new code on the activation screen then replaces the seed.
	 */
	public void InfoOTP() {
		infoBack = true;
		EditText otp = (EditText) findViewById(R.id.EditText01);
		tmpOTP = otp.getText().toString();
		conf.cryptedSeed = STATE_NOT_CRYPTED;
		EnterActivationCode();
	}

	public void CopyOTP() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		EditText otp = (EditText) findViewById(R.id.EditText01);
		String otpText = otp.getText().toString();
		// Joins the two halves that CalcOTP separated with a space, so "123 456" is copied as
		// "123456".
		String temp[] = otpText.split(" ");
		ClipData clip = ClipData.newPlainText(getString(R.string.copy_message),
				temp[0] + temp[1]);
		clipboard.setPrimaryClip(clip);
		sendMessage(getString(R.string.copy_message));
	}

	/**
	 * Each call makes one OTP from the current counter, saves conf and then advances the counter,
	 * so every tap gives a new value.
	 */
	public void CalcOTP() {
		EditText otp = (EditText) findViewById(R.id.EditText01);
		String at = getString(R.string.configuration_missing);
		if (!conf.iHasConfiguration) {
			otp.setTextSize(16);
			otp.setText(at);
			return;
		}
		try {
			boolean addChecksum = (conf.iChecksum > 0);
			byte[] movingFactor = new byte[8];
			for (int p = 0; p < 8; p++) {
				movingFactor[p] = (byte) (conf.iIncrementalCounter_int[p]);
			}
			at = OneTimePasswordAlgorithm.generateOTP(conf.iSeed, movingFactor,
					conf.iDigitLength, addChecksum, conf.iTruncationOffset);
			// display the OTP as two halves separated by a space
			String half = at.substring(0, at.length() / 2);
			half += " ";
			at = half + at.substring(at.length() / 2, at.length());
		} catch (Exception e) {
			// If generation throws, the counter still advances, and at still holds the
			// configuration-missing text, which is then shown.
			conf.IncrementMovingfactor();
			otp.setText(at);
			return;
		}
		try {
			// conf is saved with the PIN before IncrementMovingfactor runs. A failed write is
			// ignored, and the OTP is still shown.
			FileOutputStream fos = openFileOutput("mivara.dat",
					Context.MODE_PRIVATE);
			conf.SaveConfiguration(fos, pin);
		} catch (Exception e) {

		}
		conf.IncrementMovingfactor();
		otp.setText(at);
	}
	
	/**
	 * Shows the message as a long toast built from toast_layout, centred vertically and moved 100
	 * pixels down.
	 */
	private void sendMessage(String message) {
		
		LayoutInflater inflater = getLayoutInflater();
		
		View layout = inflater.inflate(R.layout.toast_layout,
		                               (ViewGroup) findViewById(R.id.toast_layout_root));

		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 100);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
		
	}

	/**
	 * Token configuration shared by all the screens; startToken replaces it on each run.
	 */
	LocalFile conf;
	boolean flag;
}

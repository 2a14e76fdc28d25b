/*
 * Registers a new account: it reads a user name, password and email, rejects the first empty field
 * with an error dialog, then starts a CreateAccountThread that reports back through mSyncHandler.
 * The handler's message codes drive the outcome. On code 0 it saves the login to the preferences,
 * stores cookies, updates the current Identity, returns the credentials to the caller and
 * finishes. On codes 1 and 2 it re-enables Register, and on code 1 it also shows the server's
 * error text. mInstanceStateSaved, set between onSaveInstanceState and onStart, blocks dialogs
 * while the activity state is saved.
 */
package com.bribero.jogtracker.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bribero.core.app.AppUtil;
import com.bribero.core.http.CookieMonster;
import com.bribero.core.network.NetworkConnectionInformation;
import com.bribero.core.text.StringUtil;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.client.JogTrackerRequest;
import com.bribero.jogtracker.model.Identity;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.PreferenceChangeListener;
import com.bribero.jogtracker.model.Preferences;
import com.bribero.jogtracker.service.CreateAccountThread;

/**
 * The Class CreateAccountActivity is responsible for creating a new account. 
 */
public class CreateAccountActivity extends AppCompatActivity implements PreferenceChangeListener
{
	/**
	 * Gives the anonymous listeners and the handler a reference to the activity, since plain this
	 * inside them means the anonymous object.
	 */
	private final CreateAccountActivity  self = this;

	/**
	 * One dialog, built in onCreate, is reused for both validation errors and server errors; its
	 * OK button only dismisses it.
	 */
	private AlertDialog            mAlertDialog;
	/**
	 * While this thread is non-null and alive, Register clicks are ignored, so only one creation
	 * request runs at a time.
	 */
	private CreateAccountThread    mCreateAccountThread;
	/**
	 * Opened in onCreate and closed in onDestroy; the success branch of mSyncHandler writes
	 * preferences through it.
	 */
	private JogDbAdapter           dbHelper;
	private Preferences            preferences;
    private Button                 btnRegister;
	/**
	 * True from onSaveInstanceState until the next onStart; while true, error dialogs are skipped
	 * rather than shown after the state is saved.
	 */
	private boolean                mInstanceStateSaved = false;


	@Override
	public void onDestroy()
	{
		if (mCreateAccountThread != null)
		{
			// Flags the running thread as cancelled and drops the reference, so the activity no
			// longer tracks it once destroyed.
			mCreateAccountThread.setCancelled (true);
			mCreateAccountThread = null;
		}

		// Unregisters from the static listener list registered in onCreate, so a destroyed
		// activity is not asked to re-read preferences from a closed database.
		Preferences.removePreferenceChangeListener (this);

		dbHelper.close();

		super.onDestroy();
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.createaccount);

		setWindowInsets();

		mAlertDialog = new AlertDialog.Builder (this).create();
		mAlertDialog.setButton (DialogInterface.BUTTON_POSITIVE, getString (R.string.ok),  mOKClickListener);

		btnRegister =  (Button) findViewById (R.id.account_register_button);
		btnRegister.setOnClickListener (mRegisterClickListener);

		CheckBox checkBox = (CheckBox) findViewById (R.id.account_show_password_check_box);
		checkBox.setOnCheckedChangeListener (mShowPasswordCheckedChangeListener);

		dbHelper = new JogDbAdapter (this);
		// The adapter must be open before fetchOrCreatePreferences on the next line and before any
		// later preference reload.
		dbHelper.open();

		preferences = dbHelper.fetchOrCreatePreferences();

		// Registered only after preferences are loaded, so onPreferencesChanged always has an open
		// dbHelper to re-fetch from.
		Preferences.addPreferenceChangeListener (this);
		
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayUseLogoEnabled (true);
			getSupportActionBar().setDisplayShowHomeEnabled (true);
			getSupportActionBar().setLogo (R.drawable.logo);
		}
		
		updateView();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Need to do the following in order to safely call AlertDialog.show from the Handler mSyncHandler.
		mInstanceStateSaved = false;
	}

	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		mInstanceStateSaved = true;
		super.onSaveInstanceState (outState);
	}

	public void onPreferencesChanged()
	{
		// Re-reads the row so that a later successful registration updates the latest preferences
		// rather than a stale copy.
		preferences = dbHelper.fetchOrCreatePreferences();
		updateView();
	}
	
	private void updateView()
	{
	}

	/**
	 * Handles a click on the Register button.
	 */
	private final View.OnClickListener mRegisterClickListener = new View.OnClickListener()
	{
		public void onClick (View v)
		{
			String                    message;
			EditText                  userNameEditText;
			EditText                  passwordEditText;
			EditText                  emailEditText;

			// Short-circuit order means checkNetwork, and its toast, runs only when no creation
			// thread is alive.
			if ((mCreateAccountThread == null || !mCreateAccountThread.isAlive()) && checkNetwork())
			{
				message = "";
				
				userNameEditText = (EditText) findViewById (R.id.account_user_name_edit_text);
				passwordEditText = (EditText) findViewById (R.id.account_password_edit_text);
				emailEditText = (EditText) findViewById (R.id.account_email_edit_text);

				// Only the first empty field is reported; for example, an empty user name and an
				// empty email give just "Enter a User Name".
				if (!validateMandatoryEditText (userNameEditText))
                    message = "Enter a User Name";
				else if (!validateMandatoryEditText(passwordEditText))
					message = "Enter a Password";
				else if (!validateMandatoryEditText(emailEditText))
					message = "Enter Email Address";

				// An empty message means all three fields passed validation.
				if (message.equals ("")) 
				{
					createAccount  (userNameEditText.getText().toString(),
                            passwordEditText.getText().toString(),
                            emailEditText.getText().toString());
				}
				else if (!mInstanceStateSaved && !isFinishing())
				{
					mAlertDialog.setTitle (getString (R.string.error));
					mAlertDialog.setMessage (message);
					mAlertDialog.show();
				}
			}
		}
	};


	/**
	 * Handles a click on the OK button of the alert dialog.
	 */
	private final DialogInterface.OnClickListener mOKClickListener = new DialogInterface.OnClickListener()
	{
        public void onClick (DialogInterface dialog, int whichButton) 
		{
			mAlertDialog.dismiss();
		}
	};


	/**
	 * Handles a click on the "Show password" checkbox.
	 */
	private final CompoundButton.OnCheckedChangeListener mShowPasswordCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
		{
			togglePasswordVisibility();
		}
	};


	/**
	 * Checks that the passed-in EditText view is not empty.
	 * 
	 * @param editText  the EditText to be validated
	 * @return true if the EditText is not empty or null
	 */
	private boolean validateMandatoryEditText (EditText editText)
	{
		String  s;

		s = editText.getText().toString();

		// EditText.getText is non-null here, so the check depends only on StringUtil's notion of
		// empty.
		return !StringUtil.isNullOrEmpty (s);
	}


	/**
	 * Attempt to create the account on the server.
	 */
	private void createAccount (final String userName, final String password, final String email)
	{
		// The handler is created as a field on the UI thread, so results the thread sends through
		// it are handled on that thread.
		mCreateAccountThread = new CreateAccountThread (mSyncHandler, userName, password, email);
		mCreateAccountThread.start();

		// Stays disabled until the handler receives code 1 or 2; on code 0 the activity finishes
		// instead.
		btnRegister.setEnabled (false);
	}


	/**
	 * The sync handler.
	 */
	private final Handler mSyncHandler = new Handler()
	{
		public void handleMessage (Message msg)
		{
			Intent                    intent;
			EditText                  userNameEditText;
			EditText                  passwordEditText;
			Bundle 		              data;

			switch (msg.what)
			{
			case 0:     // account created
				userNameEditText = (EditText) findViewById (R.id.account_user_name_edit_text);
				passwordEditText = (EditText) findViewById (R.id.account_password_edit_text);
				
				// Stores a fixed marker string as the password with remember-password on, so the
				// real password is not written to the preferences.
				preferences.setUserName (userNameEditText.getText().toString());
				preferences.setRememberPassword (true);
				preferences.setPassword ("***LOGGED_IN***");

				dbHelper.updatePreferences (preferences);
				// Persists the cookies held for the JogTracker host alongside the saved
				// preferences.
				CookieMonster.storeCookies (self, JogTrackerRequest.JOGTRACKER_HOST);
				
				Identity.getCurrent().setUserName (preferences.getUserName());
				// Identity listeners are notified only after the user name is set, so they see the
				// new account.
				Identity.notifyIdentityChanged();

                data = new Bundle ();
                // The caller receives the real typed credentials in the result extras under
                // "UserName" and "Password".
                data.putString ("UserName", userNameEditText.getText().toString());
                data.putString ("Password", passwordEditText.getText().toString());

                intent = new Intent ();
                intent.putExtras (data);
                setResult (RESULT_OK, intent);
                finish();
				break;

				// Code 2 only re-enables Register, with no dialog.
				case 2:
                    btnRegister.setEnabled (true);
					break;
				
				case 1:     // failed, with an error message
                    mAlertDialog.setTitle (getString (R.string.error));
                    // The text comes from the message's "ErrorMessage" extra; the title and
                    // message are set even when the dialog is then not shown.
                    mAlertDialog.setMessage (msg.getData().getString ("ErrorMessage"));
                    if (!mInstanceStateSaved && !isFinishing())
                            mAlertDialog.show();

                    btnRegister.setEnabled (true);
                    break;
			}
		}
	};


	/**
	 * Toggle the visibility of the password edit fields.
	 */
	private void togglePasswordVisibility()
	{
		CheckBox  checkBox;
		EditText  passwordEditText;

		checkBox = (CheckBox) findViewById (R.id.account_show_password_check_box);
		passwordEditText = (EditText) findViewById (R.id.account_password_edit_text);

		// Checked shows plain text by removing the transformation; unchecked restores the password
		// input type and masking.
		if (checkBox.isChecked())
		{
			passwordEditText.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			passwordEditText.setTransformationMethod (null);
		}
		else
		{
			passwordEditText.setInputType (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordEditText.setTransformationMethod (new PasswordTransformationMethod());
		}
	}
	
	private boolean checkNetwork()
	{
		// With no connection the user gets a toast and the registration attempt is stopped.
		if (!NetworkConnectionInformation.isNetworkConnected (this))
		{
			AppUtil.toast (self, getString (R.string.networkUnavailable));
			return false;
		}
		
		return true;
	}

	/**
	 * Tries to solve the problem with Android status bar overlapping the app display.
	 */
	@SuppressWarnings("deprecation")
	private void setWindowInsets()
	{
		RelativeLayout content;
		
		content = (RelativeLayout) findViewById(R.id.account_root_layout);
				
		ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) ->
		{
			// Insets.toPlatformInsets needs API 29, so older devices get no padding, although the
			// insets are still consumed.
			if (Build.VERSION.SDK_INT >= 29)
			{
				Insets systemBars = insets.getInsets (WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).toPlatformInsets();
				v.setPadding (systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
			}
			
			// Returning CONSUMED stops the insets from reaching the child views, so only the root
			// layout is padded.
			return WindowInsetsCompat.CONSUMED;
		});
	}

}

/*
 * Tests account creation, logging out and logging back in by driving the login and create-account
 * activities much as a user would, while Stubs serves the site's replies. Each test starts from
 * `AppHost.newProcess()` and fresh stubs, and the stubs are closed afterwards. `createAccount` and
 * `logIn` are static so other test classes can reuse them. `preferences` reads the stored
 * preferences straight from the database, so tests can check what the activities saved. The tests
 * compare the current `Identity`, the stored preferences and the host's cookies against what each
 * screen did.
 */
package com.bribero.jogtracker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.bribero.core.http.CookieMonster;
import com.bribero.jogtracker.AppHost;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.client.JogTrackerRequest;
import com.bribero.jogtracker.model.Identity;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.Stubs;

/** Creating an account, logging in and out, against the JogTracker site stub. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Opened in `startStubs` before every test and closed in `stopStubs` after it, so no test sees
	 * another test's stub state.
	 */
	private Stubs stubs;

	@Before
	public void startStubs() throws Exception {
		// Runs before `Stubs.start`, so each test begins from a fresh `AppHost` process before any
		// request can reach the stubs.
		AppHost.newProcess();
		stubs = Stubs.start();
	}

	@After
	public void stopStubs() throws Exception {
		stubs.close();
	}

	/**
	 * Casts whatever view has this id to `EditText`, so it throws if the id is missing from the
	 * activity's current layout or names another widget type.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Opens its own adapter for every call and closes it in `finally`, so the database is closed
	 * even when the fetch throws; callers only read the returned object.
	 */
	static Preferences preferences() {
		JogDbAdapter db = new JogDbAdapter(AppHost.app());
		db.open();
		try {
			return db.fetchOrCreatePreferences();
		} finally {
			db.close();
		}
	}

	/** Creates the account through LoginActivity's link and CreateAccountActivity, as a user does. */
	static void createAccount(String user, String password) throws Exception {
		// Starts from `LoginActivity` and clicks its create-account link so the intent really
		// comes from that screen; the intent that link started for a result is then handed to
		// `CreateAccountActivity`.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_activity_create_account_text_view).performClick();
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();
		type(create, R.id.account_user_name_edit_text, user);
		type(create, R.id.account_password_edit_text, password);
		// The email address is derived from the user name, so each distinct user name gets its own
		// address.
		type(create, R.id.account_email_edit_text, user + "@mail.example");
		create.findViewById(R.id.account_register_button).performClick();
		// Waits on the main looper until the activity finishes, then requires `RESULT_OK`; a
		// rejected registration fails the test here rather than later.
		AppHost.idleUntil(create::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
	}

	static LoginActivity logIn(String user, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_activity_user_name_edit_text, user);
		type(login, R.id.login_activity_password_edit_text, password);
		login.findViewById(R.id.login_activity_login_button).performClick();
		// Stops waiting on either outcome: finishing means the login succeeded, while a hidden
		// progress layout with the activity still open is the failure path. Either way the
		// activity is returned so the caller can tell which one happened.
		AppHost.idleUntil(() -> login.isFinishing()
				|| login.findViewById(R.id.login_activity_progress_layout).getVisibility() != View.VISIBLE);
		return login;
	}

	@Test
	public void createAccountThenLogOutAndBackIn() throws Exception {
		createAccount("ann", "secret");
		assertEquals("ann", Identity.getCurrent().getUserName());
		assertEquals("ann", preferences().getUserName());

		// A new login screen opened after registering must already show its logged-in layout,
		// because `createAccount` left the user logged in.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_activity_logged_in_layout).getVisibility());
		login.findViewById(R.id.login_activity_account_settings_text_view).performClick();
		assertTrue(shadowOf(login).getNextStartedActivity().getDataString().contains("Profile.aspx?UserName=ann"));
		login.findViewById(R.id.login_activity_logout_button).performClick();
		AppHost.idleUntil(() -> Identity.getCurrent().getUserName() == null);
		assertEquals("***LOGGED_OUT***", preferences().getPassword());
		// Accepts either a null cookie list or an empty one for the host, because both mean no
		// session cookie survived the logout.
		assertTrue(CookieMonster.getCookies(JogTrackerRequest.JOGTRACKER_HOST) == null
				|| CookieMonster.getCookies(JogTrackerRequest.JOGTRACKER_HOST).isEmpty());

		LoginActivity again = logIn("ann", "secret");
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertEquals("ann", Identity.getCurrent().getUserName());
		assertEquals("***LOGGED_IN***", preferences().getPassword());
	}

	@Test
	public void aWrongPasswordSaysLoginFailed() throws Exception {
		createAccount("bob", "right");
		// `createAccount` leaves the user logged in, so the test logs out first and waits until
		// the current identity has no user name before trying the wrong password.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_activity_logout_button).performClick();
		AppHost.idleUntil(() -> Identity.getCurrent().getUserName() == null);

		LoginActivity wrong = logIn("bob", "wrong");
		// On a failed login the activity stays open and shows the `loginFailed` toast, and the
		// identity stays logged out.
		assertFalse(wrong.isFinishing());
		assertEquals(wrong.getString(R.string.loginFailed), ShadowToast.getTextOfLatestToast());
		assertNull(Identity.getCurrent().getUserName());
	}

	@Test
	public void createAccountReportsAnEmptyFieldAndLinksOpenTheBrowser() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_activity_forgot_password_text_view).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(login).getNextStartedActivity().getAction());
		// The back press goes through the `OnBackPressedDispatcher`, and the test requires it to
		// finish the login screen.
		login.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(login.isFinishing());

		// Built without an intent and with only the user name filled in, so registering meets
		// empty password and email fields.
		CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		type(create, R.id.account_user_name_edit_text, "cy");
		create.findViewById(R.id.account_register_button).performClick();
		AppHost.idle();
		assertFalse(create.isFinishing());
		// Passes whether the empty field is reported by a toast or by a dialog.
		assertTrue(ShadowToast.getTextOfLatestToast() != null || org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
	}
}

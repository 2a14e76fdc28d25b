package com.bribero.jogtracker.activity;

import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bribero.core.app.AppUtil;
import com.bribero.core.event.EventListener;
import com.bribero.core.http.CookieMonster;
import com.bribero.core.network.NetworkConnectionInformation;
import com.bribero.core.text.StringUtil;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.client.JogTrackerClient;
import com.bribero.jogtracker.client.JogTrackerRequest;
import com.bribero.jogtracker.client.LoginDTO;
import com.bribero.jogtracker.client.LoginException;
import com.bribero.jogtracker.model.Identity;
import com.bribero.jogtracker.model.IdentityChangeListener;
import com.bribero.jogtracker.model.JogDbAdapter;
import com.bribero.jogtracker.model.PreferenceChangeListener;
import com.bribero.jogtracker.model.Preferences;
import com.bribero.mountie.AuthUtil;
import com.bribero.view.inputmethod.SoftInput;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The login activity.
 * 
 */
public class LoginActivity extends AppCompatActivity implements PreferenceChangeListener, IdentityChangeListener {
    /**
     * The self.
     */
    private final LoginActivity self = this;
    /**
     * The mode we're currently in.
     */
    private int mode = MODE_LOGGED_OUT;
    /**
     * The mode: logged out.
     */
    private static final int MODE_LOGGED_OUT = 0;
    /**
     * The mode: logged in.
     */
    private static final int MODE_LOGGED_IN = 1;
    /**
     * The mode: logging in.
     */
    private static final int MODE_LOGGING_IN = 2;
    /**
     * The mode: logging out.
     */
    private static final int MODE_LOGGING_OUT = 3;
    /**
     * The jog database helper.
     */
    private JogDbAdapter dbHelper;
    /**
     * The preferences.
     */
    private Preferences preferences;
    /**
     * The login completed listener.
     */
    private final EventListener<LoginDTO> jogTrackerClientLoginCompleted = (o, loginDto) -> {
        // Runs when the client reports a successful login. The typed password is never stored: a
        // fixed marker replaces it, and the cookies saved below carry the session instead.
        // Preferences are saved before the identity is notified.
        preferences.setUserName(loginDto.getUserName());
        // We let the cookie manager handle the password from now on.
        preferences.setRememberPassword(true);
        preferences.setPassword("***LOGGED_IN***");
        dbHelper.updatePreferences(preferences);
        CookieMonster.storeCookies(self, JogTrackerRequest.JOGTRACKER_HOST);

        // This must come after the preferences update, because onIdentityChanged on this activity
        // calls updateView, which reads the user name from preferences.
        Identity.getCurrent().setUserName(preferences.getUserName());
        Identity.notifyIdentityChanged();

        ((TextView)findViewById(R.id.login_activity_logged_in_text_view)).setText(getString(R.string.loggedInAs, preferences.getUserName()));
        setMode(MODE_LOGGED_IN);

        // The result must be set before finish() so the calling activity receives RESULT_OK.
        setResult(RESULT_OK);

        // Close on successful login.
        finish();
    };
    /**
     * The login cancelled listener.
     */
    private final EventListener<Void> jogTrackerClientLoginCancelled = (sender, args) -> setMode(MODE_LOGGED_OUT);
    /**
     * The login failed listener.
     */
    private final EventListener<Exception> jogTrackerClientLoginFailed = (sender, args) -> {
        // Any failure returns to the logged-out panel so the form can be used again.
        setMode(MODE_LOGGED_OUT);
        // This is an exact class match, so a subclass of LoginException takes the else branch and
        // shows its own message. Only AUTHENTICATION_FAILED shows the generic failure toast; other
        // codes show no toast.
        if (args.getClass() == LoginException.class) {
            LoginException ex = (LoginException) args;
            if (ex.getError() == LoginException.AUTHENTICATION_FAILED) {
                AppUtil.toast(self, getString(R.string.loginFailed));
            }
        } else {
            AppUtil.toast(self, args.getMessage());
        }
    };
    /**
     * The logout completed listener.
     */
    private final EventListener<Void> jogTrackerClientLogoutCompleted = (sender, args) -> {
        // The password is overwritten with a different marker. The cookies and the access token
        // for the host are both cleared, so the next request carries no session.
        preferences.setRememberPassword(true);
        preferences.setPassword("***LOGGED_OUT***");
        dbHelper.updatePreferences(preferences);
        CookieMonster.clearCookies(self, JogTrackerRequest.JOGTRACKER_HOST);
        AuthUtil.clearAccessToken(self, JogTrackerRequest.JOGTRACKER_HOST, true);

        // A null user name is what onCreate reads as logged out.
        Identity.getCurrent().setUserName(null);
        Identity.notifyIdentityChanged();

        setMode(MODE_LOGGED_OUT);
    };
    /**
     * The logout cancelled listener.
     */
    private final EventListener<Void> jogTrackerClientLogoutCancelled = (sender, args) -> setMode(MODE_LOGGED_OUT);
    /**
     * The logout failed listener.
     */
    private final EventListener<Exception> jogTrackerClientLogoutFailed = (sender, args) -> {
        // The logout did not happen, so the logged-in panel is restored.
        setMode(MODE_LOGGED_IN);
        AppUtil.toast(self, args.getMessage());
    };
    /**
     * The login button click listener.
     */
    private final View.OnClickListener loginButtonClick = view -> {
        // Dismiss the keyboard.
        SoftInput.hide(view.getContext(), view);
        // Attempt the login.
        login();
    };
    /**
     * The logout button click listener.
     */
    private final View.OnClickListener logoutButtonClick = view -> logout();
    /**
     * The register button click listener.
     */
    private final View.OnClickListener registerButtonClick = view -> register();
    /**
     * The reset password button click listener.
     */
    private final View.OnClickListener resetPasswordButtonClick = view -> resetPassword();
    /**
     * The account settings button click listener.
     */
    private final View.OnClickListener accountSettingsButtonClick = view -> accountSettings();

    /**
     * The text watcher.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        // Re-evaluates the login button after every edit to either field.
        @Override
        public void afterTextChanged(Editable s) {
            updateViewState();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    /**
     * The back pressed callback.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        // The callback is created enabled and is never disabled, so it receives every back press.
        // A press cancels a request that is in flight; otherwise it leaves the screen.
        @Override
        public void handleOnBackPressed() {
            if (JogTrackerClient.getClient().isRequestInProgress()) {
                // Abort request in progress.
                JogTrackerClient.getClient().cancelRequests();
            } else {
                finish();
            }
        }
    };

    /**
     * The request code for register a new account intent.
     */
    private static final int REGISTER_REQUEST_CODE = 0;

    /**
     * The held Preferences object is stale after a change elsewhere, so it is reloaded before the
     * view is rebuilt.
     */
    @Override
    public void onPreferencesChanged() {
        // Need to update the preferences since they are now stale.
        preferences = dbHelper.fetchOrCreatePreferences();
        updateView();
    }

    @Override
    public void onIdentityChanged() {
        updateView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        // This needs the root layout, so it must follow setContentView.
        setWindowInsets();

        // Subscribe for updates to the view.
        ((Button) findViewById(R.id.login_activity_login_button)).setOnClickListener(loginButtonClick);
        ((Button) findViewById(R.id.login_activity_logout_button)).setOnClickListener(logoutButtonClick);
        ((TextView) findViewById(R.id.login_activity_forgot_password_text_view)).setOnClickListener(resetPasswordButtonClick);
        ((TextView) findViewById(R.id.login_activity_create_account_text_view)).setOnClickListener(registerButtonClick);
        ((TextView) findViewById(R.id.login_activity_account_settings_text_view)).setOnClickListener(accountSettingsButtonClick);
        ((EditText) findViewById(R.id.login_activity_user_name_edit_text)).addTextChangedListener(textWatcher);
        ((EditText) findViewById(R.id.login_activity_password_edit_text)).addTextChangedListener(textWatcher);

        // The callback is tied to this activity's lifecycle through the dispatcher.
        getOnBackPressedDispatcher().addCallback(backPressedCallback);

        // Open the database and retrieve the preferences.
        dbHelper = new JogDbAdapter(this);
        dbHelper.open();

        // Preferences must be loaded before updateView below, which reads them.
        preferences = dbHelper.fetchOrCreatePreferences();
        Preferences.addPreferenceChangeListener(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.logo);
        }

        // On a fresh start the mode follows the current identity. After recreation the saved mode
        // is restored, so an in-flight login or logout keeps its progress panel.
        if (savedInstanceState == null) {
            // The initial activity view should match the logged in state.
            mode = Identity.getCurrent().getUserName() != null ? MODE_LOGGED_IN : MODE_LOGGED_OUT;
        } else {
            mode = savedInstanceState.getInt("mode");
        }

        // The client is shared, so these handlers stay attached until onDestroy removes them.
        registerJogTrackerClientListeners();
        updateView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Identity.addIdentityChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed before the database is closed, because onPreferencesChanged
        // fetches through dbHelper.
        Identity.removeIdentityChangeListener(this);
        unregisterJogTrackerClientListeners();

        ((EditText) findViewById(R.id.login_activity_user_name_edit_text)).removeTextChangedListener(textWatcher);
        ((EditText) findViewById(R.id.login_activity_password_edit_text)).removeTextChangedListener(textWatcher);

        // Unsubscribe from updates.
        Preferences.removePreferenceChangeListener(this);
        dbHelper.close();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreate.
        outState.putInt("mode", mode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful registration closes this activity. A cancelled registration leaves the
        // current mode as it is.
        if (requestCode == REGISTER_REQUEST_CODE && resultCode == RESULT_OK) {
            // Register was successful; close this activity as well.
            setMode(MODE_LOGGED_IN);
            updateView();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Logs a user in.
     */
    private void login() {
        // With no network a toast is shown and the mode stays unchanged.
        if (!checkNetwork()) return;

        // The mode is set before the request, so the login button is disabled while it runs. The
        // completed, cancelled and failed handlers each set the mode again.
        setMode(MODE_LOGGING_IN);
        String userName = ((EditText)findViewById(R.id.login_activity_user_name_edit_text)).getText().toString();
        String password = ((EditText)findViewById(R.id.login_activity_password_edit_text)).getText().toString();

        JogTrackerClient.getClient().login(userName, password);
    }

    /**
     * Logs a user out.
     */
    private void logout() {
        if (!checkNetwork()) return;

        setMode(MODE_LOGGING_OUT);
        JogTrackerClient.getClient().logout();
    }

    /**
     * Sets the mode, i.e. determines which panel is in view and whether interactive elements are
     * enabled or disabled.
     * 
     * @param mode
     *            The mode to set.
     */
    private void setMode(int mode) {
        // Every panel is hidden first, so exactly one is visible afterwards. A value outside the
        // four modes leaves all of them hidden.
        this.mode = mode;

        View loggedOutLayout = findViewById(R.id.login_activity_logged_out_layout);
        View loggedInLayout = findViewById(R.id.login_activity_logged_in_layout);
        View progressLayout = findViewById(R.id.login_activity_progress_layout);
        Button loginButton = (Button) findViewById(R.id.login_activity_login_button);
        Button logoutButton = (Button) findViewById(R.id.login_activity_logout_button);
        TextView progressTextView = (TextView) findViewById(R.id.login_activity_progress_text_view);

        loggedOutLayout.setVisibility(View.GONE);
        loggedInLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        // The login button state set here is overridden by updateViewState below.
        switch (mode) {
        case MODE_LOGGED_OUT:
            loggedOutLayout.setVisibility(View.VISIBLE);
            loginButton.setEnabled(true);
            break;
        case MODE_LOGGED_IN:
            loggedInLayout.setVisibility(View.VISIBLE);
            logoutButton.setEnabled(true);
            break;
        case MODE_LOGGING_IN:
            progressLayout.setVisibility(View.VISIBLE);
            loginButton.setEnabled(false);
            progressTextView.setText(R.string.loggingIn);
            break;
        case MODE_LOGGING_OUT:
            progressLayout.setVisibility(View.VISIBLE);
            logoutButton.setEnabled(false);
            progressTextView.setText(R.string.loggingOut);
            break;
        }

        updateViewState();
    }

    /**
     * Updates the button enabled state for various interactive elements.
     */
    private void updateViewState() {
        EditText userNameEditText = (EditText) findViewById(R.id.login_activity_user_name_edit_text);
        EditText passwordEditText = (EditText) findViewById(R.id.login_activity_password_edit_text);
        Button loginButton = (Button) findViewById(R.id.login_activity_login_button);
        // Enabled only when both fields are non-empty and the mode is logged out. For example,
        // user "a" with an empty password gives disabled. Whitespace alone counts as non-empty.
        loginButton.setEnabled(!StringUtil.stringEquals(userNameEditText.getText().toString(), "") && !StringUtil.stringEquals(passwordEditText.getText().toString(), "") && mode == MODE_LOGGED_OUT);
    }

    /**
     * Starts the activity to create a new account.
     */
    private void register() {
        Intent intent = new Intent(this, CreateAccountActivity.class);
        // The request code is matched in onActivityResult.
        startActivityForResult(intent, REGISTER_REQUEST_CODE);
    }

    /**
     * Loads the web page to reset a forgotten password.
     */
    private void resetPassword() {
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.stridelog.example/password_reset.aspx"));
        startActivity(viewIntent);
    }

    /**
     * Loads the web page to modify the current account.
     */
    private void accountSettings() {
        // UTF-8 is always supported by Java, so the empty default stays only if the catch runs.
        String urlEncodedUserName = "";
        try {
            urlEncodedUserName = URLEncoder.encode(Identity.getCurrent().getUserName(), "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }

        String url = "http://www.stridelog.example/Profile.aspx?UserName=" + urlEncodedUserName;
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(viewIntent);
    }

    /**
     * Registers the listeners for the login client calls.
     */
    private void registerJogTrackerClientListeners() {
        // Each add here has a matching remove in unregisterJogTrackerClientListeners. Without it,
        // the shared client would keep calling into a destroyed activity.
        JogTrackerClient.getClient().getOnLoginCompleted().addListener(jogTrackerClientLoginCompleted);
        JogTrackerClient.getClient().getOnLoginCancelled().addListener(jogTrackerClientLoginCancelled);
        JogTrackerClient.getClient().getOnLoginFailed().addListener(jogTrackerClientLoginFailed);

        JogTrackerClient.getClient().getOnLogoutCompleted().addListener(jogTrackerClientLogoutCompleted);
        JogTrackerClient.getClient().getOnLogoutCancelled().addListener(jogTrackerClientLogoutCancelled);
        JogTrackerClient.getClient().getOnLogoutFailed().addListener(jogTrackerClientLogoutFailed);
    }

    /**
     * Unregisters the listeners for the login client calls.
     */
    private void unregisterJogTrackerClientListeners() {
        JogTrackerClient.getClient().getOnLoginCompleted().removeListener(jogTrackerClientLoginCompleted);
        JogTrackerClient.getClient().getOnLoginCancelled().removeListener(jogTrackerClientLoginCancelled);
        JogTrackerClient.getClient().getOnLoginFailed().removeListener(jogTrackerClientLoginFailed);

        JogTrackerClient.getClient().getOnLogoutCompleted().removeListener(jogTrackerClientLogoutCompleted);
        JogTrackerClient.getClient().getOnLogoutCancelled().removeListener(jogTrackerClientLogoutCancelled);
        JogTrackerClient.getClient().getOnLogoutFailed().removeListener(jogTrackerClientLogoutFailed);
    }

    /**
     * Updates the view.
     */
    private void updateView() {
        EditText userNameEditText = (EditText) findViewById(R.id.login_activity_user_name_edit_text);
        EditText passwordEditText = (EditText) findViewById(R.id.login_activity_password_edit_text);
        TextView loggedInTextView = (TextView) findViewById(R.id.login_activity_logged_in_text_view);

        // The password field is always cleared. The user name comes from preferences, which after
        // a login holds the name returned by the server.
        userNameEditText.setText(preferences.getUserName());
        passwordEditText.setText("");
        loggedInTextView.setText(getString(R.string.loggedInAs, preferences.getUserName()));

        // Recalculate the button state.
        setMode(mode);
    }

    /**
     * Checks the network connectivity.
     * 
     * @return True if has network.
     */
    private boolean checkNetwork() {
        if (!NetworkConnectionInformation.isNetworkConnected(this)) {
            AppUtil.toast(self, getString(R.string.networkUnavailable));
            return false;
        }
        return true;
    }

    /**
     * Sets the window insets listener.
     */
    private void setWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.login_activity_root_layout),
                (view, windowInsetsCompat) -> {
                    // android.graphics.Insets exists from API 29. Below that, no padding is
                    // applied, but the insets are still consumed.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Insets im = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).toPlatformInsets();
                        view.setPadding(im.left, im.top, im.right, im.bottom);
                    }
                    // Consuming the insets stops them reaching child views, so only the root
                    // layout is padded.
                    return WindowInsetsCompat.CONSUMED;
                });
    }
}

/*
 * Drives a configurable sign-in screen. A login configuration from the user profile supplies items
 * such as sign in, register, forgot password and browser links, each with text fields and buttons,
 * and configureViews rebuilds the form around the current item. Primary actions validate the
 * positional text fields, show the progress view and pass requests to LoginViewServiceHelper,
 * whose callbacks come back to the listener methods here. A successful sign-in, or credentials
 * that arrive through a view intent or the web view result, triggers an entitlement refresh whose
 * provider callbacks finish the activity with RESULT_OK. mCurrentLoginViewItem is the shared state
 * that every configure, validate and read method works from.
 */
package fi.selbenix.maggio.library.login.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatEditText;

import fi.joroistenlehti.R;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.Log;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;
import fi.selbenix.editions.internal.provider.DistributionServiceProvider;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewItem;
import fi.selbenix.maggio.library.login.model.LoginViewItemButton;
import fi.selbenix.maggio.library.login.model.LoginViewItemField;
import fi.selbenix.maggio.library.login.network.AuthenticationResult;
import fi.selbenix.maggio.library.login.network.ForgotPasswordResponse;
import fi.selbenix.maggio.library.login.network.LoginViewServiceHelper;
import fi.selbenix.maggio.library.login.network.RegistrationResponse;
import fi.selbenix.maggio.library.ui.OrientationControlActivity;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.util.UiStringHelper;
import fi.selbenix.maggio.library.util.UiStringMapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three service helper listeners and the access information listener so that every
 * network and entitlement outcome comes back to this activity and switches the progress view off
 * or finishes.
 */
public class LoginActivity
    extends OrientationControlActivity
    implements LoginViewServiceHelper.AuthenticationListener,
    LoginViewServiceHelper.ForgotPasswordListener,
    LoginViewServiceHelper.RegistrationListener,
    IssueAccessInformationProvider.Listener {

    /**
     * Custom IME action ids: setActionLabelForField passes them with the action label, and the
     * editor listener from getListenerForTextField compares the incoming actionId against them.
     */
    private static final int DONE = 3473873;
    private static final int NEXT = 2524276;
    public static final int REQUEST_SIGN_IN = 1;

    private TextView mTitleTextView;

    private LoginViewConfiguration mLoginViewConfiguration;
    private LoginViewServiceHelper mLoginViewServiceHelper;
    private LoginViewItem mCurrentLoginViewItem;

    /**
     * Filled in onCreate with six edit texts in layout order; configuration fields map to them by
     * position, so the first configured field always uses the first view whatever its name, and at
     * most six fields can be shown.
     */
    private AppCompatEditText[] mTextFields;

    private View mProgressView;
    private TextView mProgressTextView;
    private View mLoginFormView;

    private LinearLayout mTopButtonView;
    private LinearLayout mBottomButtonView;

    private View mGenericInformationContainer;
    private TextView mGenericInformationTitle;
    private TextView mGenericInformation;

    /**
     * Assigned in onCreate; checkLoginFromExternalURL, configureFields, getButton and
     * setupActionBar all read it, so none of them may run before that assignment.
     */
    public UserProfile mUserProfile;
    @NonNull public final LocaleContext mLocaleContext;
    @NonNull private final UiStringMapper mUiStringMapper;

    @Nullable private DistEntitlementsProvider mDistEntitlementsProvider;

    /**
     * Runs at construction, before onCreate, so the locale context, string mapper and entitlements
     * provider come from their holders once per activity instance; the provider may be null, and
     * every later use checks for that.
     */
    public LoginActivity() {
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        mUiStringMapper = UiStringMapper.INSTANCE;
        mDistEntitlementsProvider = DistEntitlementsProviderHolder.INSTANCE.getDistEntitlementsProvider();
    }

    /**
     * Reads the "email" field (null if the current item has no field with that name) and sends the
     * item's url as the ticket; validateFields runs first, so on an invalid form no request is
     * made and the progress view stays hidden.
     */
    private void attemptForgotPassword() {
        if (!validateFields(mCurrentLoginViewItem)) {
            return;
        }

        String email = getStringFromFieldType("email", mCurrentLoginViewItem);
        if (email != null) {
            email = email.trim();
        }

        Assertions.assertTrue(mCurrentLoginViewItem != null);
        performForgotPassword(email, mCurrentLoginViewItem.url);
    }

    /**
     * Collects the values by field name from the current item; when the item has both username and
     * email, username wins and email is ignored.
     */
    private void attemptLogin() {
        if (!validateFields(mCurrentLoginViewItem)) {
            return;
        }

        String username = getStringFromFieldType("username", mCurrentLoginViewItem);
        String email = getStringFromFieldType("email", mCurrentLoginViewItem);
        String password = getStringFromFieldType("password", mCurrentLoginViewItem);

        // Falls back to email if there is no username field
        if (username == null) {
            username = email;
        }

        performLogin(username != null ? username.trim() : username, password);
    }

    /**
     * Shared by the coloured top button and the last field's done action; item types other than
     * these three do nothing here.
     */
    private void attemptPrimaryAction(LoginViewItem.Type type) {
        if (type == LoginViewItem.Type.REGISTER) {
            attemptRegister();
        } else if (type == LoginViewItem.Type.FORGOT_PASSWORD) {
            attemptForgotPassword();
        } else if (type == LoginViewItem.Type.SIGN_IN) {
            attemptLogin();
        }
    }

    /**
     * validateFields fails on the same condition under which getFieldValues returns null, so once
     * validation passes the map sent holds a value for each configured field.
     */
    private void attemptRegister() {
        if (!validateFields(mCurrentLoginViewItem)) {
            return;
        }

        Assertions.assertTrue(mCurrentLoginViewItem != null);
        performRegister(getFieldValues(mCurrentLoginViewItem), mCurrentLoginViewItem.url);
    }

    /**
     * Called from onCreate with the launch intent, from onNewIntent and from onActivityResult with
     * web view data. Only a view action with a data URI counts; a "token" query parameter wins,
     * and if it is absent both "username" and "password" must be present. With neither, nothing
     * happens and the form stays as it is.
     */
    private void checkLoginFromExternalURL(final Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                String token = uri.getQueryParameter("token");
                // Token sign-in stores the token and optional display name on the profile and then
                // waits for the entitlement refresh callbacks to finish the activity.
                if (token != null) {
                    final String displayName = uri.getQueryParameter("displayname");
                    if (displayName != null) {
                        mUserProfile.setUserName(displayName);
                    }
                    mUserProfile.setTokenAuthorization(token);
                    refreshEntitlements();
                } else {//Fallback on the basic method if there is no token in the caught url.
                    final String username = uri.getQueryParameter("username");
                    final String password = uri.getQueryParameter("password");
                    if (username != null && password != null) {
                        // The credentials from the URI become a basic authorization value on the
                        // profile, the same form onRegistrationFinished stores.
                        final String authorization = NetworkUtils.encodeBasicAuthorization(username, password);
                        mUserProfile.setBasicAuthorization(authorization);
                        refreshEntitlements();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the bottom area from scratch for every item other than the current one. Browser
     * items open their url in the web view activity or in an external browser; other items switch
     * the form to their type. An item's optional description is placed above its button.
     */
    private void configureBottomButtons(ArrayList<LoginViewItem> items) {
        mBottomButtonView.removeAllViews();

        for (final LoginViewItem item : items) {
            if (item.getType() == LoginViewItem.Type.INVALID) {
                Log.warn("Login button type not supported");
            } else {
                Button button;
                if (item.getType() == LoginViewItem.Type.IN_APP_BROWSER) {
                    button = getButton(
                        item.title,
                        view -> openWebViewActivity(item.url, item.title)
                    );
                } else if (item.getType() == LoginViewItem.Type.EXTERNAL_BROWSER) {
                    button = getButton(
                        item.title,
                        view -> CommonIntentLauncher.openUrl(item.url, LoginActivity.this)
                    );
                } else {
                    // A resource id of -1 means the item carries its own title; any other id is
                    // looked up in the locale context.
                    button = getButton(
                        item.getResourceId() == -1
                            ? item.title
                            : mLocaleContext.getString(item.getResourceId()),
                        getListenerForTypeButton(item.getType())
                    );
                }

                String itemDescription = item.description;
                if (itemDescription != null) {
                    TextView textView = getDescriptionLabel(itemDescription, false);
                    mBottomButtonView.addView(textView);
                }
                mBottomButtonView.addView(button);
            }
        }

        // Visibility depends on the size of the whole list passed in, not on how many buttons were
        // actually added.
        if (items.size() == 0) {
            mBottomButtonView.setVisibility(View.GONE);
        } else {
            mBottomButtonView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets each of the six views (error, text, visibility) and shows only as many as the item
     * has fields. Each shown field gets a hint, an editor action listener, an input type, an
     * action label and a tint that is gray when unfocused and the theme accent colour when
     * focused. The padding view below is visible only when at least one field is configured.
     */
    private void configureFields(LoginViewItemField[] fields) {
        for (int i = 0; i < mTextFields.length; i++) {
            final AppCompatEditText field = mTextFields[i];
            // A null view stops the whole method, including the padding update at the end, so
            // later views and the padding keep their previous state.
            if (field == null) {
                return;
            }

            field.setError(null);
            field.setVisibility(View.GONE);
            field.setText("");
            if (i < fields.length) {
                final LoginViewItemField current = fields[i];

                //If not last (nor only), set action button on to "Next"
                boolean isLastField = (i + 1) >= fields.length;

                //Set action based on last or not.
                field.setOnEditorActionListener(getListenerForTextField(isLastField, i + 1, mCurrentLoginViewItem));
                // The hint comes from mapping the field label through the string mapper, not from
                // the raw label.
                field.setHint(mUiStringMapper.getResourceString(current.label));
                field.setVisibility(View.VISIBLE);

                // Two states: the first entry (negative attribute) matches when the view is not
                // focused, the second when it is; the colours array lines up with them by index.
                field.setSupportBackgroundTintList(new ColorStateList(
                    new int[][]{
                        new int[]{-android.R.attr.state_focused},
                        new int[]{android.R.attr.state_focused}
                    },
                    new int[]{
                        Color.GRAY,
                        mUserProfile
                            .getUIConfiguration()
                            .getColorsConfiguration()
                            .getColorAccent()
                            .colorForCurrentTheme(LoginActivity.this)
                    }
                ));

                setInputTypeForField(field, current);
                setActionLabelForField(field, isLastField);
            }
        }

        final View padding = findViewById(R.id.m_login_buttons_padding_view);
        if (fields.length > 0) {
            padding.setVisibility(View.VISIBLE);
        } else {
            padding.setVisibility(View.GONE);
        }
    }

    /**
     * Only shows things: nothing here hides the container or title again, so once shown they stay
     * visible on later configureViews calls even if the configuration changes.
     */
    private void configureGenericInformation(@Nullable String title, String information) {
        mGenericInformationContainer.setVisibility(View.VISIBLE);
        if (title != null) {
            mGenericInformationTitle.setVisibility(View.VISIBLE);
            mGenericInformationTitle.setText(title);
        }
        mGenericInformation.setText(information);
    }

    /**
     * Buttons whose type differs from the current item switch the form to that type. The button of
     * the same type runs the primary action instead and is added last, so it always ends up after
     * the switch buttons. If several buttons match, only the last one is kept.
     */
    private void configureTopButtons(LoginViewItemButton[] loginViewItemButtons, LoginViewItem.Type type) {
        mTopButtonView.removeAllViews();

        Button colorActionButton = null;
        for (LoginViewItemButton button : loginViewItemButtons) {
            String buttonTitle = mUiStringMapper.getResourceString(button.label);
            // Falls back to the raw label when the mapper has no string for it.
            if (buttonTitle == null) {
                buttonTitle = button.label;
            }
            if (button.getType() == type) {
                colorActionButton = getButton(buttonTitle, getListenerForActionButton(button.getType()));
            } else {
                Button button1 = getButton(buttonTitle, getListenerForTypeButton(button.getType()));
                mTopButtonView.addView(button1);
            }
        }

        if (colorActionButton != null) {
            mTopButtonView.addView(colorActionButton);
        }
    }

    /**
     * Called on creation and on every type switch; refreshes the title, and the fields and top
     * buttons only when a current item exists, then the generic information and bottom buttons
     * only when a configuration exists.
     */
    private void configureViews() {
        final String uiTitle = UiStringHelper.getSignInFormTitle(mUiStringMapper, mUserProfile, mCurrentLoginViewItem);
        setTextForTextView(uiTitle, mTitleTextView);

        if (mCurrentLoginViewItem != null) {
            configureFields(mCurrentLoginViewItem.fields);
            configureTopButtons(mCurrentLoginViewItem.buttons, mCurrentLoginViewItem.getType());
        }

        if (mLoginViewConfiguration != null) {
            final String information = mLoginViewConfiguration.genericInformation;
            if (information != null && information.length() > 0) {
                configureGenericInformation(mLoginViewConfiguration.genericInformationTitle, information);
            }

            // With a null current item every configured item is returned, so all of them appear as
            // bottom buttons.
            final ArrayList<LoginViewItem> otherButtons = getOtherItems(mLoginViewConfiguration.items, mCurrentLoginViewItem);
            configureBottomButtons(otherButtons);
        }
    }

    private Button getButton(String title, View.OnClickListener onClickListener) {
        return getButton(title, onClickListener, false, 0, 0);
    }

    /**
     * textSecondary chooses bold 16sp over normal 14sp; the horizontal margin dimension is reused
     * for the left, right and bottom margins, with no top margin.
     */
    private TextView getDescriptionLabel(String text, boolean textSecondary) {
        final TextView view = new TextView(this);

        view.setText(text);
        view.setTypeface(Typeface.SANS_SERIF, textSecondary ? Typeface.BOLD : Typeface.NORMAL);
        //scale pixels to sp
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSecondary ? 16f : 14f);
        view.setGravity(Gravity.CENTER_HORIZONTAL);

        final ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );

        layoutParams.setMargins(
            (int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
            0,
            (int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
            (int) getResources().getDimension(R.dimen.m_button_horizontal_margin)
        );
        view.setLayoutParams(layoutParams);

        return view;
    }

    /**
     * Returns a localized message only for the two known server error codes. Any other code gives
     * null, and so does JSON without a string "error" key, which throws JSONException and is
     * logged. For example {"error":"E_INVALID_CREDENTIALS"} gives the incorrect password text,
     * while null input simply returns null.
     */
    private String getErrorMessageFromJson(final String errorJSON) {
        String errorMessage = null;
        if (errorJSON != null) {
            try {
                final JSONObject errorObject = new JSONObject(errorJSON);
                String error = errorObject.getString("error");
                if ("external_user_not_found".equals(error)) {
                    errorMessage = mLocaleContext.getString(R.string.ui_external_auth_user_not_found);
                } else if ("E_INVALID_CREDENTIALS".equals(error)) {
                    errorMessage = mLocaleContext.getString(R.string.ui_error_incorrect_password);
                }
            } catch (JSONException e) {
                Log.warn(e);
            }
        }

        return errorMessage;
    }

    /**
     * Builds a map from field name to the trimmed text of the view at the same position; a
     * duplicate field name keeps the later value. Returns null when the item has more fields than
     * there are views.
     */
    private HashMap<String, String> getFieldValues(LoginViewItem item) {
        final HashMap<String, String> values = new HashMap<>();

        int i = 0;
        for (LoginViewItemField field : item.fields) {
            if (i >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                return null;
            }

            final AppCompatEditText edit = mTextFields[i];
            final String value = edit.getText().toString().trim();

            values.put(field.name, value);
            ++i;
        }

        return values;
    }

    /**
     * Compares by reference, so the current item is excluded only when it is the very same object
     * found in the array.
     */
    private static ArrayList<LoginViewItem> getOtherItems(
        LoginViewItem[] items,
        LoginViewItem currentItem
    ) {
        final ArrayList<LoginViewItem> buttons = new ArrayList<>();
        for (LoginViewItem item : items) {
            if (item != currentItem) {
                buttons.add(item);
            }
        }
        return buttons;
    }

    /**
     * Returns the untrimmed text of the view at the position of the first field with this name, or
     * null when no such field exists or the configuration runs past the six views. Trimming is
     * left to the callers.
     */
    private String getStringFromFieldType(
        String itemName,
        LoginViewItem item
    ) {
        int i = 0;
        for (LoginViewItemField field : item.fields) {
            if (i >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                return null;
            }

            AppCompatEditText view = mTextFields[i];
            if (field.name.equals(itemName)) {
                return view.getText().toString();
            }

            ++i;
        }
        return null;
    }

    /**
     * Reached only through the entitlement listener callbacks. On failure the form is shown again
     * with a connection error, and the stored credentials stay on the profile.
     */
    private void onSyncCompleted(final boolean success) {
        if (success) {
            finishWithOkResult();
        } else {
            showProgressView(false);
            showExceptionAsAlert(mLocaleContext.getString( R.string.ui_error_connection_error), null);
        }
    }

    private void openWebViewActivity(final String url, final String title) {
        // The result of this launch comes back through onActivityResult, where the web view's
        // login result code triggers checkLoginFromExternalURL.
        startActivityForResult(WebViewActivity.intent(LoginActivity.this, url, title), WebViewActivity.KEY_LOGIN_REQUEST_CODE);
    }

    private void performForgotPassword(String email, String ticket) {
        showProgressView(true);
        mLoginViewServiceHelper.performForgotPasswordRequest(email, ticket, this);
    }

    private void performRegister(HashMap<String, String> values, String ticket) {
        showProgressView(true);
        mLoginViewServiceHelper.performRegisterUserRequest(values, ticket, this);
    }

    /**
     * Shows the progress view first because showProgressView clears the progress text; the sync
     * message has to be set after that. With no provider, the progress view stays up and no
     * callback will finish the activity.
     */
    private void refreshEntitlements() {
        showProgressView(true);
        mProgressTextView.setText(mLocaleContext.getString(R.string.ui_login_issue_sync));
        if (mDistEntitlementsProvider != null) {
            mDistEntitlementsProvider.addAccessInformationUpdatesListener(this);
            mDistEntitlementsProvider.refreshEntitlementsIgnoringExpiry();
        }
    }

    /**
     * The last field gets the done label and the DONE id, all others next and NEXT; the listener
     * from getListenerForTextField expects exactly this pairing.
     */
    private void setActionLabelForField(AppCompatEditText field, boolean isLastField) {
        if (isLastField) {
            field.setImeActionLabel(mLocaleContext.getString(R.string.ui_action_done), DONE);
        } else {
            field.setImeActionLabel(mLocaleContext.getString(R.string.ui_action_next), NEXT);
        }
    }

    /**
     * Chosen by field name; username shares the email keyboard, password input is masked, and any
     * other name gets plain text.
     */
    private static void setInputTypeForField(AppCompatEditText field, LoginViewItemField configuration) {
        switch (configuration.name) {
            case "email":
            case "username":
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;

            case "password":
                field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;

            default:
                field.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    /**
     * Empty or null titles hide the view entirely rather than leaving a blank line.
     */
    private static void setTextForTextView(String title, TextView textView) {
        if (!TextUtils.isEmpty(title)) {
            textView.setText(title);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Requires a support action bar from the theme and throws otherwise; colours come from the
     * profile, so onCreate must create the profile before calling this.
     */
    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            throw new IllegalStateException("Could not get action bar.");
        }

        final ColorConfiguration colors = mUserProfile.getUIConfiguration().getColorsConfiguration();
        colors.setActionBarStyle(actionBar);
        getWindow().setStatusBarColor(colors.getColorPrimaryDark().colorForCurrentTheme(this));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Checks the views position by position and stops at the first empty one, setting its error
     * and moving focus there. Errors on earlier fields are cleared as it goes, so only one error
     * shows at a time. Emptiness is tested on untrimmed text, so a field holding only spaces
     * passes.
     */
    private boolean validateFields(LoginViewItem item) {
        int i = 0;
        for (LoginViewItemField field : item.fields) {
            if (i >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                return false;
            }

            AppCompatEditText view = mTextFields[i];
            view.setError(null);
            if (TextUtils.isEmpty(view.getText().toString())) {
                view.setError(
                    field.name.equals("password")
                        ? mLocaleContext.getString(R.string.ui_error_incorrect_password)
                        : mLocaleContext.getString(R.string.ui_error_field_required)
                );
                view.requestFocus();
                return false;
            }
            ++i;
        }
        return true;
    }

    /**
     * Passes the launching intent back as the result data.
     */
    public void finishWithOkResult() {
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the web view's login result code with data counts; the request code is not checked.
        if (resultCode == WebViewActivity.KEY_LOGIN_RESULT_CODE && data != null) {
            checkLoginFromExternalURL(data);
        }
    }

    @Override
    public void onAuthenticationFinished(final AuthenticationResult authenticationResult) {
        // In preview deployments a successful authentication finishes at once; otherwise finishing
        // waits for the entitlement refresh callbacks through onSyncCompleted.
        if (authenticationResult.resultType == AuthenticationResult.ResultType.SUCCESS) {
            if (LibraryDeployment.isPreview()) {
                showProgressView(false);
                finishWithOkResult();
            } else {
                refreshEntitlements();
            }
        } else {
            showProgressView(false);
            // A server-supplied reason takes priority; without one, UNAUTHORIZED maps to the
            // incorrect password text and any other failure type to the connection error text.
            String reason = getErrorMessageFromJson(authenticationResult.errorJson);
            if (reason == null) {
                reason = authenticationResult.resultType == AuthenticationResult.ResultType.UNAUTHORIZED
                    ? mLocaleContext.getString(R.string.ui_error_incorrect_password)
                    : mLocaleContext.getString(R.string.ui_error_connection_error);
            }
            showExceptionAsAlert(reason, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Set before super so the caller sees cancellation when the default back handling finishes
        // the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and is skipped in preview deployments.
        if (!LibraryDeployment.isPreview()) {
            ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);
        }

        super.onCreate(savedInstanceState);

        setTitle(mLocaleContext.getString(R.string.ui_title_activity_login));
        setContentView(R.layout.m_activity_login);

        // Created after setContentView but before setupActionBar and all view configuration, all
        // of which read colours or settings from it.
        mUserProfile = UserProfile.newInstance(this);

        setupActionBar();

        mLoginViewServiceHelper = new LoginViewServiceHelper(
            AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
            ProductAccessInformationProvider.INSTANCE,
            DistributionServiceProvider.INSTANCE
        );

        // Set up the login form.
        mTextFields = new AppCompatEditText[] {
            findViewById(R.id.m_email),
            findViewById(R.id.m_password),
            findViewById(R.id.m_field3),
            findViewById(R.id.m_field4),
            findViewById(R.id.m_field5),
            findViewById(R.id.m_field6)
        };

        mLoginFormView = findViewById(R.id.m_login_form);
        mProgressView = findViewById(R.id.m_login_progress);
        mProgressTextView = findViewById(R.id.m_login_progress_text);
        mTitleTextView = findViewById(R.id.m_title);

        mTopButtonView = findViewById(R.id.m_top_buttons);
        mBottomButtonView = findViewById(R.id.m_bottom_buttons);

        mGenericInformationContainer = findViewById(R.id.m_generic_information_container);
        mGenericInformationTitle = findViewById(R.id.m_generic_information_title);
        mGenericInformation = findViewById(R.id.m_generic_information);

        // The sign-in item is the starting form; without a configuration the current item stays
        // null and configureViews shows only the title.
        mLoginViewConfiguration = mUserProfile.getLoginViewConfiguration(mLocaleContext);
        if (mLoginViewConfiguration != null) {
            mCurrentLoginViewItem = mLoginViewConfiguration.getItem(LoginViewItem.Type.SIGN_IN);
        }

        // Runs before configureViews, so a view intent carrying a token or credentials starts the
        // entitlement refresh while the form is being built.
        checkLoginFromExternalURL(getIntent());

        configureViews();
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener that refreshEntitlements added, so the provider stops calling
        // back into this activity.
        if (mDistEntitlementsProvider != null) {
            mDistEntitlementsProvider.removeAccessInformationUpdatesListener(this);
        }
        super.onDestroy();

    }

    @Override
    public void onForgotPasswordFinished(final ForgotPasswordResponse response) {
        showProgressView(false);

        // A null response counts as a network error; on success the alert shows the success text,
        // and the activity stays open so the user can go back to sign in.
        if (response == null) {
            showExceptionAsAlert( mLocaleContext.getString( R.string.ui_network_error), null);
        } else {
            if (response.isSuccess()) {
                showExceptionAsAlert( mLocaleContext.getString( R.string.ui_forgot_email_success), null);
            } else {
                showExceptionAsAlert(response.getError(), null);
            }
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Delivers a later view intent to the same instance so its token or credentials are
        // handled without creating a new screen.
        checkLoginFromExternalURL(intent);
    }

    @Override
    public void onRegistrationFinished(RegistrationResponse response) {
        showProgressView(false);

        if (response == null) {
            showExceptionAsAlert( mLocaleContext.getString( R.string.ui_network_error), null);
        } else {
            // Registration signs the user in directly with the username and password from the
            // response and finishes without an entitlement refresh.
            if (response.isSuccess()) {
                final String username = response.getUsername();
                final String password = response.getPassword();
                final String authorization = NetworkUtils.encodeBasicAuthorization(username, password);
                mUserProfile.setBasicAuthorization(authorization);
                finishWithOkResult();
            } else {
                showExceptionAsAlert(response.getError(), null);
            }
        }
    }

    /**
     * Passes the profile to the helper along with the credentials; the outcome arrives in
     * onAuthenticationFinished.
     */
    public void performAuthenticationRequest(String userName, String password) {
        showProgressView(true);
        mLoginViewServiceHelper.performAuthenticationRequest(userName, password, mUserProfile, this);
    }

    public void showExceptionAsAlert(
        final String title,
        @Nullable Exception e
    ) {
        // The message is set only when an exception with a localized message is given, in the form
        // "<error code text>: <message>"; otherwise the alert shows just the title.
        String message = null;
        if (e != null) {
            final String exceptionMessage = e.getLocalizedMessage();
            if (exceptionMessage != null) {
                message = mLocaleContext.getString(R.string.ui_error_code) + ": " + exceptionMessage;
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setNeutralButton(mLocaleContext.getString(R.string.ui_neutral_button_title), null);

        // Any exception thrown while creating or showing the dialog is logged and not propagated
        // to the caller.
        try {
            builder.create().show();
        } catch (Exception e1) {
            Log.error(e1);
        }
    }

    /**
     * Switches between the form and the progress view. Visibility is set at once and set again
     * when the fade ends, so each view settles in the right state even though the alpha animation
     * runs afterwards. Showing progress also clears the progress text.
     */
    public void showProgressView(final boolean showProgress) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mLoginFormView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
        mLoginFormView.animate()
            .setDuration(shortAnimTime)
            .alpha(showProgress ? 0.0F : 1.0F)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(showProgress ? View.GONE : View.VISIBLE);
                }
            });

        mProgressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        if (showProgress) {
            mProgressTextView.setText("");
        }
        mProgressView.animate()
            .setDuration(shortAnimTime)
            .alpha(showProgress ? 1.0F : 0.0F)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
                }
            });
    }

    /**
     * Builds a themed button sized to fill the parent with weight 1, so buttons in the same row
     * share space equally. pressedId and normalId are used only when primaryColor is true; the
     * short overload always passes false and zeros.
     */
    private Button getButton(
        String title,
        View.OnClickListener onClickListener,
        boolean primaryColor,
        int pressedId,
        int normalId
    ) {
        final Context themedContext = new ContextThemeWrapper(this, R.style.Maggio_Button);
        final Button button = new Button(themedContext);
        final ColorConfiguration colorConfiguration =  mUserProfile.getUIConfiguration().getColorsConfiguration();
        final UiConfiguration uiConfiguration = mUserProfile.getUIConfiguration();
        if (primaryColor) {
            colorConfiguration.setButtonStyle(
                button,
                uiConfiguration.getButtonStyle(false),
                pressedId,
                normalId
            );
        } else {
            colorConfiguration.setButtonStyleNormal(button, uiConfiguration.getButtonStyle(false));
        }

        final ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            1.0f
        );

        layoutParams.setMargins(
            (int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
            0,
            (int) getResources().getDimension(R.dimen.m_button_horizontal_margin),
            (int) getResources().getDimension(R.dimen.m_button_horizontal_margin)
        );
        button.setLayoutParams(layoutParams);

        button.setText(title);
        button.setOnClickListener(onClickListener);

        return button;
    }

    private View.OnClickListener getListenerForActionButton(
        final LoginViewItem.Type type
    ) {
        return view -> attemptPrimaryAction(type);
    }

    private TextView.OnEditorActionListener getListenerForTextField(
        final boolean isLastField,
        final int index,
        final LoginViewItem item
    ) {
        // With two fields, the first view (index 1, not last) moves focus to the second view on
        // NEXT, and the second view (last) runs the primary action on DONE or IME_NULL. Returning
        // false leaves any other action to the default handling.
        return (textView, actionId, event) -> {
            if (!isLastField && actionId == NEXT && index < mTextFields.length) {
                mTextFields[index].requestFocus();
                return true;
            } else if (isLastField && (actionId == DONE || actionId == EditorInfo.IME_NULL)) {
                attemptPrimaryAction(item.getType());
                return true;
            }

            return false;
        };
    }

    private View.OnClickListener getListenerForTypeButton(LoginViewItem.Type type) {
        return getListenerForTypeSwitchButton(type);
    }

    /**
     * Replaces the current item with the configured item of this type and rebuilds the whole form,
     * which also resets all field text and errors.
     */
    private View.OnClickListener getListenerForTypeSwitchButton(
        final LoginViewItem.Type type
    ) {
        return view -> {
            Log.debug("Type: " + type);
            if (mLoginViewConfiguration != null) {
                mCurrentLoginViewItem = mLoginViewConfiguration.getItem(type);
            }
            configureViews();
        };
    }

    private void performLogin(String username, String password) {
        performAuthenticationRequest(username, password);
    }

    @Override
    public void issueAccessInformationProviderDidUpdateAccessInformation(@NonNull IssueAccessInformationProvider iaip) {
        // Both provider callbacks lead to onSyncCompleted; the listener stays registered until
        // onDestroy.
        onSyncCompleted(true);
    }

    @Override
    public void issueAccessInformationUpdateDidFailWithError(@NonNull IssueAccessInformationProvider iaip, @NonNull Exception e) {
        onSyncCompleted(false);
    }
}

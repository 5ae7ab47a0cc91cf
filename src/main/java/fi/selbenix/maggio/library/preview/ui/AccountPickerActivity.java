/*
 * Shows the accounts stored from the last authentication response as a single-choice list and
 * pre-checks the one whose server matches the current app config. Tapping an account shows a
 * progress bar and hands the switch to AuthorUtils. On success it opens the library screen and
 * finishes; on failure it shows a toast. The adapter is built from the stored response text, and
 * an empty or unparsable response gives an empty list instead of an error.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import fi.joroistenlehti.R;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.preview.PreviewConstants;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.preview.util.AuthorUtils;
import fi.selbenix.maggio.library.ui.LibraryActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class AccountPickerActivity extends Activity {

    public ListView mListView;
    public View mProgressBar;
    private AuthorUtils mAuthorUtils;

    /**
     * Linear search over the adapter by server name. It returns -1 when the list view is missing,
     * the name is null or empty, or no account matches. It relies on the list's adapter being an
     * AccountAdapter, as set in onCreate.
     */
    private int findItemPosition(String serverName) {
        // serverName may be null or empty.
        if (mListView == null) {
            return -1;
        }
        if (TextUtils.isEmpty(serverName)) {
            Log.warn("cannot find position, no serverName given");
            return -1;
        }
        AccountAdapter accountAdapter = (AccountAdapter) mListView.getAdapter();
        int count = accountAdapter.getCount();
        for (int i = 0; i < count; i++) {
            Account account = accountAdapter.getItem(i);
            if (account != null && account.server.equals(serverName)) {
                Log.verbose("found position %d for serverName %s", i, serverName);
                return i;
            }
        }
        Log.warn("could not find position for %s", serverName);
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same profile supplies both the stored response read here and the AuthorUtils
        // instance used when an item is clicked.
        UserProfile userProfile = UserProfile.newInstance(this);
        mAuthorUtils = new AuthorUtils(userProfile); // persists for as long as the activity needs.
        setContentView(R.layout.m_pick_organization_activity);

        final String authorResponse = userProfile.getString(PreviewConstants.KEY_AUTH_RESPONSE);
        mListView = (ListView) findViewById(R.id.m_organizations_list_view);
        ListView listView = mListView;
        if (listView != null) {
            listView.setAdapter(AccountAdapter.from(this, authorResponse));
            // the current account is selected manually below.
            mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            AppConfig appConfig = userProfile.getAppConfig();
            // Without a stored app config, no item is preselected.
            int selectedPosition = (appConfig != null) ?
                    findItemPosition(appConfig.serverName) :
                    -1;

            if (selectedPosition != -1) {
                mListView.setItemChecked(selectedPosition, true);
            }
            mListView.setSelection(selectedPosition);

            // The adapter is read back from the list at click time instead of being captured here.
            mListView.setOnItemClickListener((parent, view, position, id) -> onListItemClick((AccountAdapter) mListView.getAdapter(), position));
        }
        mProgressBar = findViewById(R.id.m_organizations_progress_bar);
        // The progress bar starts hidden and is shown only while an account switch is running.
        mProgressBar.setVisibility(View.GONE);
    }

    public void onListItemClick(AccountAdapter accountAdapter, int position) {
        final Account account = accountAdapter.getItem(position);
        // The click is ignored if the item is missing or if the views and helper set up in
        // onCreate are missing.
        if (account == null || mProgressBar == null || mAuthorUtils == null) {
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        mAuthorUtils.switchSelectedAccount(this, account, new AuthorUtils.Listener() {
            @Override
            public void onFinishLoadingConfiguration(boolean success) {
                // The progress bar is hidden in both outcomes. On success the library screen is
                // started before this one finishes, so the picker does not stay on the back stack.
                if (success) {
                    startActivity(new Intent(AccountPickerActivity.this, LibraryActivity.class));
                    AccountPickerActivity.this.finish();
                } else {
                    Toast.makeText(AccountPickerActivity.this, "Error loading account config.", Toast.LENGTH_SHORT).show();
                }
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    // lists the accounts parsed from the Author response.
    public static class AccountAdapter extends ArrayAdapter<Account> {

        /**
         * Parse failures are logged and produce an empty adapter, so the screen still opens, just
         * with no rows.
         */
        public static AccountAdapter from(Context context, String authorResponse) {
            if (TextUtils.isEmpty(authorResponse)) {
                Log.warn("no accounts data available");
                return new AccountAdapter(context, Collections.<Account>emptyList());
            }
            try {
                List<Account> accounts = Account.accountsFrom(authorResponse, context);
                return new AccountAdapter(context, accounts);
            } catch (JSONException e) {
                Log.error("parsing accounts from author response failed", e);
                return new AccountAdapter(context, Collections.<Account>emptyList());
            }
        }

        public AccountAdapter(Context context, List<Account> items) {
            // The platform single-choice row layout shows each account's toString, which is its
            // name, next to a check mark.
            super(context, android.R.layout.simple_list_item_single_choice, items);
        }
    }
}

/*
 * Switches the app to another preview account and reports when the new configuration has loaded.
 * switchSelectedAccount records the account's server and app identifier in static fields and
 * stores its name. It then clears the previous account's cached issues, asset packs and news, and
 * asks the standalone app to reset. The outcome arrives through onAppStateChanged: OK means
 * success and a recoverable error means failure. Each instance registers as an app state listener
 * in its constructor and unregisters after reporting a result. If the chosen server already
 * matches the current config, success is reported at once and no reset happens.
 */
package fi.selbenix.maggio.library.preview.util;

import android.content.Context;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IOUtils;
import fi.selbenix.common.Log;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.preview.PreviewConstants;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.util.MaggioPrivateApi;

import java.io.File;

public final class AuthorUtils implements MaggioStandalone.AppStateListener {

    private UserProfile mUserProfile;
    private Listener mListener;
    private final MaggioStandalone mMaggioStandalone = MaggioStandalone.INSTANCE;

    /**
     * Static, so other code can read the selected account's server and app identifier without an
     * instance. They are set here only when a switch actually happens.
     */
    public static String previewId;
    public static String richieAppId;

    public interface Listener {
        void onFinishLoadingConfiguration(boolean value);
    }

    public AuthorUtils(UserProfile userProfile) {
        mUserProfile = userProfile;
        mMaggioStandalone.addAppStateListener(this);
    }

    /**
     * Downloads are cancelled before the cached folders are deleted. The app config is cleared
     * without notifying its listeners, and the news folder is deleted only when a location is
     * returned for it.
     */
    public static void cleanUp(Context context) {
        AppdataNetworkingHolder.INSTANCE.getAppdataNetworking().cancelAllDownloads();

        UserProfile userProfile = UserProfile.newInstance(context);
        AppConfigUpdate.INSTANCE.cleanAppConfigWithoutNotifying();
        userProfile.issuesEtagStore.setEtag(null);
        IOUtils.deleteDirQuietly(DataStorage.issuesCacheDir(context, userProfile.storageLocation()));
        File assetPackFolder = AssetPackDownloader.assetPackRootFolder(context);
        File magNewsFolder = DataStorage.maggioNewsDir(context, userProfile.storageLocation());
        Helpers.deleteDirectory(assetPackFolder);
        if (magNewsFolder != null) {
            Helpers.deleteDirectory(magNewsFolder);
        }
    }


    @Override
    public void onAppStateChanged(AppState appState, String message) {
        // Only OK and RECOVERABLE_ERROR end the switch. Other states are just logged, and the
        // listener stays registered.
        switch (appState) {
            case OK:
                notifyListener(true);
                break;
            case RECOVERABLE_ERROR:
                notifyListener(false);
                break;
            case UNINITIALIZED:
            case SD_CARD_MISSING:
            case WAITING:
                // not expected while switching accounts.
                Log.warn("Unexpected state: " + appState);
                break;
            default:
                break;
        }
    }

    /**
     * Registration happens only in the constructor and is removed here, so each instance delivers
     * its result once and later state changes do not reach it.
     */
    private void notifyListener(Boolean value) {
        if (mListener != null) mListener.onFinishLoadingConfiguration(value);
        mMaggioStandalone.removeAppStateListener(this);
    }

    /**
     * Switches to the given account and resets the app to load its configuration.
     */
    public void switchSelectedAccount(Context context, Account account, Listener listener) {
        mListener = listener;
        // The cached private API instance is invalidated on both paths, including when no switch
        // is needed.
        MaggioPrivateApi.invalidateInstance();

        AppConfig appConfig = mUserProfile.getAppConfig();
        // If the current config's serverName equals the picked account's server, for example both
        // "demo", success is reported immediately and no data is cleared.
        if (appConfig != null && appConfig.serverName.equals(account.server)) {
            // no need to switch, continue
            notifyListener(true);
            return;
        }

        previewId = account.server;
        richieAppId = account.richieAppId;
        mUserProfile.setString(PreviewConstants.KEY_ACCOUNT_NAME, account.name);

        cleanUp(context); // clears data of the previous account.
        // The reset starts after the cleanup, so the new configuration loads into storage that has
        // already been emptied.
        mMaggioStandalone.startResettingApp();

        // the result is reported from onAppStateChanged.
    }

}

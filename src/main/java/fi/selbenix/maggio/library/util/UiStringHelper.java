/*
 * Chooses sign-in texts: a non-empty value from the profile's AppConfig wins, otherwise a
 * localized fallback is used.
 */
package fi.selbenix.maggio.library.util;

import android.text.TextUtils;

import fi.joroistenlehti.R;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.model.LoginViewItem;

public class UiStringHelper {
    public static String getSignInFormTitle(UiStringMapper uiStringMapper, UserProfile userProfile, LoginViewItem item) {
        AppConfig appConfig = userProfile.getAppConfig();
        String signInFormTitle = appConfig != null ? appConfig.signInFormTitle : null;
        String itemTitle = item != null ? item.title : null;

        // A null or empty config title falls back to the item's title translated by
        // UiStringMapper, which gives null when the item or its title is null.
        return TextUtils.isEmpty(signInFormTitle) ? uiStringMapper.getResourceString(itemTitle) : signInFormTitle;
    }

    public static String getSignInTitle(LocaleContext localeContext, UserProfile userProfile) {
        AppConfig appConfig = userProfile.getAppConfig();
        String signInTitle = appConfig != null ? appConfig.signInTitle : null;

        // Same rule, but the fallback is the fixed sign-in card string from resources.
        return TextUtils.isEmpty(signInTitle) ? localeContext.getString(R.string.ui_sign_in_card_title) : signInTitle;
    }
}

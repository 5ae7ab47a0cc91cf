/*
 * Holds the UI settings for the library screens by bundling the color configuration with the app
 * UI configuration and deriving values from them. The indicator height is converted from dp to
 * pixels with the stored context. The button style is chosen by whether the matching button
 * background is transparent.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.IntDef;

import fi.selbenix.common.Helpers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UiConfiguration {

    /**
     * A source-retained IntDef, so lint checks that only BUTTON_STYLE_BORDER or BUTTON_STYLE_FILL
     * is passed where ButtonsStyle is required.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({BUTTON_STYLE_BORDER, BUTTON_STYLE_FILL})
    public @interface ButtonsStyle {}

    public static final int BUTTON_STYLE_BORDER = 0;
    public static final int BUTTON_STYLE_FILL = 1;

    private final ColorConfiguration mColorConfiguration;
    private final AppUiConfiguration mAppUiConfiguration;
    private final Resources mResources;
    private final Context mContext;

    public UiConfiguration(Context context, ColorConfiguration colorConfiguration, AppUiConfiguration appUiConfiguration) {
        mContext = context;
        mResources = context.getResources();
        mColorConfiguration = colorConfiguration;
        mAppUiConfiguration = appUiConfiguration;
    }

    public ColorConfiguration getColorsConfiguration() {
        return mColorConfiguration;
    }

    public AppUiConfiguration getAppUiConfiguration() { return mAppUiConfiguration; }

    public float getTabBarSelectedIndicatorHeight(){
        return Helpers.convertDpToPixels(mContext, getAppUiConfiguration().getTabBarSelectedIndicatorHeightDP());
    }

    /**
     * Special buttons follow the purchase background and others the primary one; a transparent
     * background yields BORDER, any other FILL.
     */
    public @ButtonsStyle int getButtonStyle(boolean special) {
        if(special) {
            return mColorConfiguration.specialButtonIsSolid() ? BUTTON_STYLE_FILL : BUTTON_STYLE_BORDER;
        }
        return mColorConfiguration.normalButtonIsSolid() ? BUTTON_STYLE_FILL : BUTTON_STYLE_BORDER;
    }
}

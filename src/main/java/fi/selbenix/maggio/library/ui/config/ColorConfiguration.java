/*
 * Turns the app's color settings into concrete Android styling. ColorGroup values are resolved per
 * theme with colorForCurrentTheme on a given context, then applied to action bars, drawables and
 * buttons. Most getters forward a ColorGroup from AppColorConfiguration or its tab bar and reader
 * sub-configurations, while a few return fixed black or transparent groups. Button styling has two
 * layers: the private overload picks primary or purchase colors, and the public overload builds a
 * rounded background and applies it with the text settings. UiConfiguration reads
 * normalButtonIsSolid and specialButtonIsSolid to choose between fill and border styles.
 */
package fi.selbenix.maggio.library.ui.config;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import fi.joroistenlehti.R;
import fi.selbenix.common.appconfig.ColorGroup;
import fi.selbenix.common.utils.CompatUtils;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;

public class ColorConfiguration {
    private final Resources mResources;
    private AppColorConfiguration mAppColorConfiguration;

    public ColorConfiguration(Resources resources, AppColorConfiguration appColorConfiguration) {
        mResources = resources;
        mAppColorConfiguration = appColorConfiguration;
    }

    /**
     * Rounded rectangle with one fill and one outline color; the stroke width is truncated to
     * whole pixels, so 2.75 becomes 2.
     */
    private static Drawable createButtonBackground(float radius, int primaryColor, float strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(primaryColor);
        drawable.setCornerRadius(radius);
        drawable.setStroke((int)strokeWidth, strokeColor);
        return drawable;
    }

    /**
     * Special buttons use the purchase colors, others the primary ones. In border style the tint
     * color becomes the outline; in fill style the background color becomes the fill. The text
     * color comes from the same set either way.
     */
    private void setButtonStyle(Button button, int buttonStyle, boolean useSpecial){
        setButtonStyle(button, buttonStyle,
            useSpecial
                ? mAppColorConfiguration.getPurchaseButtonTextColor().colorForCurrentTheme(button.getContext())
                : mAppColorConfiguration.getPrimaryButtonTextColor().colorForCurrentTheme(button.getContext()),
            (buttonStyle == UiConfiguration.BUTTON_STYLE_BORDER)
                ? (useSpecial
                    ? mAppColorConfiguration.getPurchaseButtonTintColor().colorForCurrentTheme(button.getContext())
                    : mAppColorConfiguration.getPrimaryButtonTintColor().colorForCurrentTheme(button.getContext()))
                : (useSpecial
                    ? mAppColorConfiguration.getPurchaseButtonBackgroundColor().colorForCurrentTheme(button.getContext())
                    : mAppColorConfiguration.getPrimaryButtonBackgroundColor().colorForCurrentTheme(button.getContext())));
    }

    public boolean normalButtonIsSolid() {
        // A button counts as solid unless its background ColorGroup equals the transparent group.
        return !mAppColorConfiguration.getPrimaryButtonBackgroundColor().equals(ColorGroup.Companion.getTransparent());
    }

    public boolean specialButtonIsSolid(){
        return !mAppColorConfiguration.getPurchaseButtonBackgroundColor().equals(ColorGroup.Companion.getTransparent());
    }

    @NonNull
    public ColorGroup getColorPrimaryDark() {
        // No exactly right equivalent for primary dark
        return new ColorGroup(Color.BLACK, Color.BLACK);
    }

    @NonNull
    public ColorGroup getColorTabBarBackground() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor();
    }

    @NonNull
    public ColorGroup getColorPrimary() {
        // Returns the same group as getColorTabBarBackground.
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarBackgroundColor();
    }

    @NonNull
    public ColorGroup getColorAccent() {
        return mAppColorConfiguration.getLibraryTintColor();
    }

    @NonNull
    public ColorGroup getColorTabBarSelectedTitle() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectedItemTitleColor();
    }

    @NonNull
    public ColorGroup getColorTabBarNonSelectedTitles() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarUnselectedItemTitleColor();
    }

    @NonNull
    public ColorGroup getColorTabBarIndicator() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectionViewColor();
    }

    public ColorGroup getSelectionViewBackgroundColor() {
        return mAppColorConfiguration.getTabBarColorConfiguration().getTabBarSelectionViewBackgroundColor();
    }

    public ColorGroup getLibraryBackgroundColor() {
        return mAppColorConfiguration.getLibraryBackgroundColor();
    }

    @NonNull
    public Drawable getMainLatestIssuesBackground() {
        // Two or more colors give a top-to-bottom gradient with card-rounded corners, exactly one
        // gives a flat unrounded fill, and none gives transparent. For example {c1, c2} becomes a
        // gradient and {c1} a plain ColorDrawable.
        int[] gradient = mAppColorConfiguration.getMainIssuesBackgroundGradientColorsArray();
        if (gradient.length > 1) {
            GradientDrawable backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradient);
            backgroundDrawable.setCornerRadius(mResources.getDimension(R.dimen.m_card_background_radius));
            return backgroundDrawable;
        } else if (gradient.length > 0) {
            return new ColorDrawable(gradient[0]);
        } else {
            return new ColorDrawable(Color.TRANSPARENT);
        }
    }

    @NonNull
    public Drawable getSecondaryLatestIssuesBackground(Context context) {
        // The color is resolved once for the given context's theme; the drawable keeps that value
        // and does not follow later theme changes.
        return new ColorDrawable(getSecondaryLatestIssuesSolidBackgroundColor().colorForCurrentTheme(context));
    }

    @NonNull
    public ColorGroup getMainLatestIssuesSolidBackgroundColor() {
        return mAppColorConfiguration.getMainIssuesBackgroundColor();
    }

    @NonNull
    public ColorGroup getSecondaryLatestIssuesSolidBackgroundColor() {
        return mAppColorConfiguration.getSecondaryIssuesBackgroundColor();
    }

    @NonNull
    public ColorGroup getLatestIssueBackground() {
        // No dedicated color value for the latest issue background
        return new ColorGroup(Color.TRANSPARENT, Color.TRANSPARENT);
    }

    @NonNull
    public ColorGroup getLatestIssuesNewsTitleColor() {
        return mAppColorConfiguration.getNewsTitleColor();
    }

    @NonNull
    public ColorGroup getSecondaryLatestIssuesTitleColor() {
        return mAppColorConfiguration.getSecondaryIssuesTitleColor();
    }

    @NonNull
    public ColorGroup getSecondaryLatestIssuesIssueTitleColor() {
        return mAppColorConfiguration.getThumbnailTitleColor();
    }

    @NonNull
    public ColorGroup getMainLatestIssuesIssueTitleColor() {
        // Same thumbnail title color as the secondary issue titles use.
        return mAppColorConfiguration.getThumbnailTitleColor();
    }

    public void setActionBarStyle(ActionBar actionBar) {
        // Every color here is resolved against the action bar's themed context.
        actionBar.setBackgroundDrawable(new ColorDrawable(getColorTabBarBackground().colorForCurrentTheme(actionBar.getThemedContext())));
        Drawable upArrowDrawable = CompatUtils.getDrawableCompat(mResources, R.drawable.ic_arrow_back_black_24dp);
        if (upArrowDrawable != null) {
            //noinspection ConstantConditions
            upArrowDrawable.setColorFilter(getColorAccent().colorForCurrentTheme(actionBar.getThemedContext()), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrowDrawable);
        }



        int titleColor = getColorAccent().colorForCurrentTheme(actionBar.getThemedContext());
        // Only the current title is recolored; a title set later replaces this span and loses the
        // color.
        SpannableString title = new SpannableString(actionBar.getTitle());
        title.setSpan(new ForegroundColorSpan(titleColor), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(title);
    }

    @NonNull
    public ColorGroup getSpreadSelectionFrameColor() {
        return mAppColorConfiguration.getReaderColorConfiguration().getActiveSpreadTintColor();
    }

    public void setButtonStyle(Button button, @UiConfiguration.ButtonsStyle int style, int textColor, int buttonColor) {
        // Fill style gives a solid buttonColor body with no stroke; border style gives a
        // transparent body with a buttonColor outline of m_button_stroke_width.
        boolean isFilled = (style != UiConfiguration.BUTTON_STYLE_BORDER);
        Drawable background = createButtonBackground(
            mResources.getDimension(R.dimen.m_button_corner_radius),
            isFilled ? buttonColor : Color.TRANSPARENT,
            isFilled ? 0 : mResources.getDimension(R.dimen.m_button_stroke_width),
            isFilled ? Color.TRANSPARENT : buttonColor
        );
        setButtonStyle(button, background, textColor);
        // Removing the state list animator drops the default press elevation animation.
        button.setStateListAnimator(null);
    }

    public void setButtonSpecialStyle(Button button, @UiConfiguration.ButtonsStyle int style) {
        setButtonStyle(button, style, true);
    }

    public void setButtonStyleNormal(Button button, @UiConfiguration.ButtonsStyle int style) {
        setButtonStyle(button, style, false);
    }

    private static void setButtonStyle(Button button, Drawable background, int textColor) {
        button.setBackground(background);
        button.setTextColor(textColor);
        button.setTypeface(Typeface.DEFAULT);
        // Clearing the transformation method turns off text transformations from the button's
        // style, such as all caps, so labels show as given.
        button.setTransformationMethod(null);
    }
}

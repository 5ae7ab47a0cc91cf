/*
 * Holds one button's title, click action and button type, all fixed at construction.
 */
package fi.selbenix.maggio.library.ui.view;

import android.view.View;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LatestIssueButtonViewModel
{
    public static final int BUTTON_TYPE_NORMAL = 0;
    public static final int BUTTON_TYPE_SPECIAL = 1;
    /**
     * Source-only annotation that lets lint restrict an int to the two button type constants
     * above.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({BUTTON_TYPE_NORMAL, BUTTON_TYPE_SPECIAL})
    public @interface ButtonType {

    }

    public final String title;
    public final View.OnClickListener action;
    public final @ButtonType int buttonType;

    public LatestIssueButtonViewModel(String title, View.OnClickListener action, int buttonType)
    {
        this.title = title;
        this.action = action;
        this.buttonType = buttonType;
    }
}

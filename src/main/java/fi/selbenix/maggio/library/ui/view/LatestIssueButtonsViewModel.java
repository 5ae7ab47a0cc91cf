/*
 * Holds a list of button models and a no-access string, both fixed at construction.
 */
package fi.selbenix.maggio.library.ui.view;

import java.util.List;

public class LatestIssueButtonsViewModel
{
    public final String noAccessToIssueString;
    public final List<LatestIssueButtonViewModel> buttons;

    public LatestIssueButtonsViewModel(String noAccessToIssueString, List<LatestIssueButtonViewModel> buttons)
    {
        this.noAccessToIssueString = noAccessToIssueString;
        this.buttons = buttons;
    }
}

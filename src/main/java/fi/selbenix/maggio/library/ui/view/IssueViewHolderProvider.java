/*
 * Looks up the IssueViewHolder for a given UUID.
 */
package fi.selbenix.maggio.library.ui.view;

import fi.selbenix.maggio.library.ui.IssueViewHolder;

import java.util.UUID;

public interface IssueViewHolderProvider
{
    IssueViewHolder getIssueViewHolder(UUID uuid);
}

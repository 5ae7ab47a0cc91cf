/*
 * Single-method contract for syncing issues, with the date passed as a string.
 */
package fi.selbenix.maggio.library.ui;

public interface IssueSync {
    void syncIssues(String date);
}

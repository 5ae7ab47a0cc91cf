/*
 * Empty class with no fields or methods of its own.
 */
package fi.selbenix.maggio.library.io.model;

public class IssuesResponse {
}

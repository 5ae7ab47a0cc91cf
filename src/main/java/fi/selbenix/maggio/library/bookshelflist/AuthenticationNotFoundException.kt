/*
 * Thrown by ListAPI when no bearer token is available to put on a request.
 */
package fi.selbenix.maggio.library.bookshelflist

class AuthenticationNotFoundException : Exception("Auth token not found")

/*
 * Kinds of list requests: add with a body, delete, or fetch all.
 */
package fi.selbenix.maggio.library.bookshelflist

sealed class Operation {
    class Add(val list: String, val item: String, val body: Map<String, Any>) : Operation()
    object GetAll : Operation()
    class Delete(val list: String, val item: String) : Operation()
}

/*
 * Lists the two child arrangement options: vertical linear and horizontal flow.
 */
package fi.selbenix.common.appconfig.n3k

enum class ChildLayout {
    @Suppress("EnumNaming")
    LINEAR_VERTICAL,

    @Suppress("EnumNaming")
    FLOW_HORIZONTAL,
}

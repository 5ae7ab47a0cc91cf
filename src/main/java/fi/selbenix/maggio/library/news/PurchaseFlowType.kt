/*
 * Four purchase flow contexts, each paired with the lowercase string held in value.
 */
package fi.selbenix.maggio.library.news

public enum class PurchaseFlowType(public val value: String) {
  PURCHASE_FLOW_CONTEXT_PAYWALL("paywall"),
  PURCHASE_FLOW_CONTEXT_SIGN_IN("signin"),
  PURCHASE_FLOW_CONTEXT_PURCHASE("purchase"),
  PURCHASE_FLOW_CONTEXT_REGISTER("register")
}

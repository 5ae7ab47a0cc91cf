/*
 * Keeps privacy consent state in SharedPreferences and answers queries about it. Two sources feed
 * it: a boolean stored per policy version through hasConsent, and three strings (IAB, US,
 * comma-joined accepted keys) written together by setConsentData. Until either source exists,
 * queries fall back to the constructor's default keys, so most readers branch on userMadeAChoice
 * first. Writes notify weakly held listeners with the current strings and keys.
 */
package fi.selbenix.maggio.library.model

import android.content.SharedPreferences
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import java.lang.ref.WeakReference

internal class PrivacyPolicyConsent(
  private val sharedPreferences: SharedPreferences,
  private val privacyPolicyVersion: Int,
  private val acceptedKeysByDefault: List<String>,
  private val skipConsentModalOnLaunch: Boolean
) : PrivacyPolicyConsentInterface {

  /**
   * Held weakly so listeners can be collected; cleared references are skipped when notifying but
   * never removed from the list.
   */
  private val listeners = mutableListOf<WeakReference<PrivacyPolicyConsentListener>>()

  /**
   * externalSettingsReceived needs all three of these strings stored, not just one.
   */
  val IAB_KEY = "MaggioPrivacyPolicyConsent-Iab"
  val US_KEY = "MaggioPrivacyPolicyConsent-Us"
  val KEYS_KEY = "MaggioPrivacyPolicyConsent-Keys"

  /**
   * Compares by identity, so the same object is registered once; a cleared reference never
   * matches.
   */
  override fun addListener(listener: PrivacyPolicyConsentListener) {
    for (reference in listeners) {
      if (reference.get() === listener) {
        return
      }
    }
    listeners.add(WeakReference(listener))
  }

  override fun getAcceptedKeys(): List<String> {
    // A stored list wins, split on commas with empty entries dropped, so a stored "" gives an
    // empty list rather than the fallback. Without it, a boolean-only choice yields the fixed key
    // when consenting or nothing, and no choice yields the defaults.
    return sharedPreferences.getString(KEYS_KEY, null)?.split(",")?.filter { it.isNotEmpty() } ?: if (userMadeAChoice) {
      if (hasConsent) {
        listOf("richie")
      } else {
        listOf<String>()
      }
    } else {
      acceptedKeysByDefault
    }
  }

  override fun getAnalyticsPrivacyPolicyConsentString(): String {
    // Unlike getAcceptedKeys, returns the stored string raw, empty entries included.
    return sharedPreferences.getString(KEYS_KEY, null) ?: if (hasConsent) {
      "richie"
    } else {
      ""
    }
  }

  override fun getIabString(): String = sharedPreferences.getString(IAB_KEY, null) ?: ""
  override fun getUsString(): String = sharedPreferences.getString(US_KEY, null) ?: ""

  /**
   * All three strings go into one editor, so externalSettingsReceived sees them together; for keys
   * [a, b] the stored list is "a,b". Listeners are notified even when nothing changed.
   */
  fun setConsentData(iabString: String, usString: String, acceptedKeys: List<String>) {
    val keysString = acceptedKeys.joinToString(",")

    sharedPreferences.edit().apply {
      putString(IAB_KEY, iabString)
      putString(US_KEY, usString)
      putString(KEYS_KEY, keysString)
    }.apply()

    notifyListeners()
  }

  /**
   * Before any choice only the defaults answer. Afterwards the fixed key follows hasConsent, while
   * any other key needs an exact entry in the stored list, so with only a boolean stored it is
   * false.
   */
  override fun hasPrivacyConsentForKey(key: String): Boolean {
    return if (userMadeAChoice) {
      if (key == "richie") {
        hasConsent
      } else {
        sharedPreferences.getString(KEYS_KEY, null)?.split(",")?.contains(key) == true
      }
    } else {
      acceptedKeysByDefault.contains(key)
    }
  }

  /**
   * Counts per policy version, so a new version starts again at zero.
   */
  fun didAskForConsent() {
    val timesAsked = timesAsked()
    sharedPreferences.edit()
      .putInt(timesAskedKey(), timesAsked + 1)
      .apply()
  }

  private fun consentKey(): String = consentKey(privacyPolicyVersion)

  /**
   * Keyed by version: raising the version makes userConsentValue null again, letting
   * needsConsentChoice turn true unless external strings are stored.
   */
  private fun consentKey(version: Int): String = "MaggioPrivacyPolicyConsent-$version"

  private fun timesAskedKey(): String = timesAskedKey(privacyPolicyVersion)

  private fun timesAskedKey(version: Int): String = "MaggioPrivacyPolicyConsentAskCount-$version"

  /**
   * contains separates never stored (null) from a stored false.
   */
  private fun userConsentValue(): Boolean? {
    return if (sharedPreferences.contains(consentKey())) {
      sharedPreferences.getBoolean(consentKey(), false)
    } else {
      null
    }
  }

  private fun externalSettingsReceived(): Boolean {
    return sharedPreferences.getString(IAB_KEY, null) != null &&
      sharedPreferences.getString(US_KEY, null) != null &&
      sharedPreferences.getString(KEYS_KEY, null) != null
  }

  /**
   * A stored boolean takes precedence over the key list; with no choice, consent means the
   * defaults are non-empty.
   */
  var hasConsent: Boolean
    get() = if (userMadeAChoice) {
      // With no stored boolean, consent is true if the stored key list names a key; an empty
      // list is no consent.
      userConsentValue() ?: (sharedPreferences.getString(KEYS_KEY, null)?.split(",")?.filter { it.isNotEmpty() }?.let {
        !it.isEmpty()
      } ?: false)
    } else {
      acceptedKeysByDefault.isNotEmpty()
    }
    set(value) {
      // Compared before the write, because the getter would already see the new value afterwards.
      // The boolean is written even when unchanged, which still marks a choice as made.
      val changed = value != hasConsent
      sharedPreferences
        .edit()
        .putBoolean(consentKey(), value)
        .apply()
      if (changed) {
        notifyListeners()
      }
    }

  /**
   * True only with no boolean for this version, no skip flag, and not all three external strings
   * stored.
   */
  val needsConsentChoice: Boolean
    get() = userConsentValue() == null && !skipConsentModalOnLaunch && !externalSettingsReceived()

  val userMadeAChoice: Boolean
    get() = userConsentValue() != null || externalSettingsReceived()

  private fun timesAsked(): Int = sharedPreferences.getInt(timesAskedKey(), 0)

  /**
   * Each call reads the three getters fresh, so listeners get the values current at notification
   * time.
   */
  private fun notifyListeners() {
    for (listenerRef in listeners) {
      listenerRef.get()?.let {
        it.onPrivacyPolicyChanged(iabString, usString, acceptedKeys)
      }
    }
  }
}

/*
 * Runs ad-selection JavaScript inside an embedded Duktape engine and exposes it through
 * ISlotAdSelector. The constructor creates the engine, binds callbacks for global parameters under
 * the JS name "window", evaluates the script and stores adSelector.getInstance() in the JS global
 * `as`. Every later method builds a short JS call on `as`, logs and swallows exceptions, and the
 * getters return JSON text or null. If the engine cannot be created, or after release, duktape is
 * null and each call does nothing.
 */
package fi.selbenix.ads

import com.squareup.duktape.Duktape
import fi.selbenix.ads.interfaces.ISlotAdSelector
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.Log

class SlotAdSelector(adSelectorJavascript: String, globalParameters: ReadWriteKeyValueStore) : ISlotAdSelector {
    /**
     * Null when engine creation failed or after release.
     */
    private var duktape: Duktape?

    init {
        duktape = try {
            Duktape.create()
        } catch (e: Error) {
            Log.error("Could not load Duktape. Slot ads are effectively disabled.")
            Log.error(e)
            null
        }
        val jsCallbackFunctions = object : AdSelectorJavaInterface {
            // Null keys are ignored. A positive ttl is stored with that ttl as a Double, while
            // zero or a negative value stores without one.
            override fun setRichieGlobalParams(key: String?, value: String?, ttl: Int) {
                if (key != null) {
                    if (ttl > 0) {
                        globalParameters.set(key, value, ttl.toDouble())
                    } else {
                        globalParameters.set(key, value)
                    }
                }
            }

            override fun richieGlobalParams(key: String?): String? {
                return key?.let { globalParameters.get(key) }
            }
        }
        // Order matters: the callbacks must be bound before the script runs, and `as` can only be
        // created after the script defines adSelector.
        duktape?.set("window", AdSelectorJavaInterface::class.java, jsCallbackFunctions)
        duktape?.evaluate(adSelectorJavascript)
        duktape?.evaluate("var as = adSelector.getInstance()")
    }

    override fun adDidDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            // Both values are placed inside single-quoted JS string literals.
            duktape?.evaluate("as.didShowAdForSlot('$adIdentifier', '$slotName')")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun adDidNotDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            duktape?.evaluate("as.didNotShowAdForSlot('$adIdentifier', '$slotName')")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun enableAd(identifier: String) {
        Log.debug { "Enabling ad: $identifier" }
        try {
            duktape?.evaluate("as.enableAd(\"$identifier\")")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun getAd(slot: String): String? {
        Log.debug { "slot: $slot" }
        // For slot "top" this builds {"slotName":"top"}, which is passed to getAd as an object
        // literal.
        val targeting = "{\"slotName\":\"" + slot + "\"}"
        return try {
            // JSON.stringify makes the JS result reach Kotlin as a String; it is null when there
            // is no engine.
            duktape?.evaluate("JSON.stringify(as.getAd($targeting))") as String?
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    override fun getAdList(): String? {
        return try {
            duktape?.evaluate("JSON.stringify(as.getAdList())") as String
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    override fun getState(): String? {
        return try {
            duktape?.evaluate("JSON.stringify(as.getState())") as String
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    override fun release() {
        // Closes the engine once and clears the reference, so later calls are skipped.
        duktape?.let { engine ->
            engine.close()
            duktape = null
        }
    }

    override fun setState(state: String) {
        try {
            duktape?.evaluate("as.setState('$state')")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    /**
     * Methods that the script calls through the bound "window" object to read and write global
     * parameters.
     */
    interface AdSelectorJavaInterface {
        fun setRichieGlobalParams(key: String?, value: String?, ttl: Int)
        fun richieGlobalParams(key: String?): String?
    }
}

/*
 * Builds an external consent-management implementation by reflection, using the class name held in
 * a string resource. It returns the instance only when that instance's id matches the requested
 * one; any lookup or construction failure is logged and yields null.
 */
package fi.selbenix.maggio.library.privacypolicy

import android.content.Context
import fi.joroistenlehti.R
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.privacypolicy.ExternalCmp

fun externalCmp(
        id: String,
        jsonConfig: String,
        context: Context,
        presentationHelper: CmpPresentationHelper
): ExternalCmp? {
    val cmpClass = context.resources.getString(R.string.m_external_cmp)
    // A blank resource means no external implementation is configured.
    if (cmpClass.isBlank()) {
        return null
    }

    try {
        val eCmpClass = Class.forName(cmpClass)
        // The class must expose a public (String, Context, CmpPresentationHelper) constructor, and
        // `jsonConfig` is passed first.
        val constructor = eCmpClass.getConstructor(String::class.java, Context::class.java, CmpPresentationHelper::class.java)
        val cmp = constructor.newInstance(jsonConfig, context, presentationHelper) as ExternalCmp
        // An instance with a different id is discarded and null is returned.
        if (cmp.id == id) {
            return cmp
        } else {
            return null
        }
    } catch (e: Exception) {
        Log.error(e)
        return null
    }
}

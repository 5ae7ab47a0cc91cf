/*
 * Uses reflection to reach the UrlDownloadQueueSettings singleton and call its certificate pinning
 * and error reporting setters. Each public setter first fetches the singleton through its INSTANCE
 * field, then looks up the named setter declared on its runtime class, makes it accessible and
 * invokes it with the flag. Lookup failures are rethrown as IllegalStateException wrapping the
 * cause.
 */
package fi.selbenix.maggio.library

import java.lang.reflect.Method

/**
 * Reaches UrlDownloadQueueSettings through reflection.
 */
internal object UrlDownloadQueueSettingsPrivateApi {

    fun getUrlDownloadQueueSettingsInstance(): Any = try {
        val clazz = Class.forName("fi.selbenix.common.urldownload.UrlDownloadQueueSettings")
        val instanceField = clazz.getField("INSTANCE")

        // Only an enum constant field named INSTANCE is accepted; anything else fails here and
        // surfaces as IllegalStateException.
        if (!instanceField.isEnumConstant) {
            error("INSTANCE is not enum constant")
        }

        instanceField.isAccessible = true
        // The field is static, so the argument passed to get is ignored.
        instanceField.get(clazz)
    } catch (e: Exception) {
        throw IllegalStateException(e)
    }

    fun getSetCertificatePinningDisabledMethod(instance: Any): Method = try {
        val method = instance.javaClass.getDeclaredMethod("setCertificatePinningDisabled", Boolean::class.java)
        method.isAccessible = true
        method
    } catch (e: Exception) {
        throw IllegalStateException(e)
    }

    fun setCertificatePinningDisabled(disabled: Boolean) {
        val settingsInstance = getUrlDownloadQueueSettingsInstance()
        val method = getSetCertificatePinningDisabledMethod(settingsInstance)
        method.invoke(settingsInstance, disabled)
    }

    fun getSetErrorReportingDisabledMethod(instance: Any): Method = try {
        val method = instance.javaClass.getDeclaredMethod("setErrorReportingDisabled", Boolean::class.java)
        method.isAccessible = true
        method
    } catch (e: Exception) {
        throw IllegalStateException(e)
    }

    fun setErrorReportingDisabledMethod(disabled: Boolean) {
        val instance = getUrlDownloadQueueSettingsInstance()
        val method = getSetErrorReportingDisabledMethod(instance)
        method.invoke(instance, disabled)
    }

}

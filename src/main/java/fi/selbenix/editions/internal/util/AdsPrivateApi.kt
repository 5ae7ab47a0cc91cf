/*
 * Reaches non-public members of AdManager and the UserAgent singleton through Java reflection.
 * Each Method property is a getter, so every read repeats the getDeclaredMethod lookup, and its
 * paired function makes that method accessible and invokes it. Static targets get a null receiver
 * and instance targets get the given AdManager. Any reflection or cast failure is rethrown as
 * IllegalStateException, except in invalidate, which only logs it.
 */
package fi.selbenix.editions.internal.util

import android.app.Application
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UserAgent
import fi.selbenix.common.interfaces.IUserAgent
import java.io.File
import java.lang.reflect.Method

/**
 * A place to put any unsupported, private API calls.
 *
 * It is best to keep all the crazy stuff in one place so it is easier to add extra logging or remove implementations, if some of these weird methods are no longer available.
 */
internal object AdsPrivateApi {

	fun getUserAgentInstance(): IUserAgent {
		return try {
			val instance = UserAgent::class.java.getField("INSTANCE")
			// getField finds only public fields; this check rejects an INSTANCE that is not an
			// enum constant, and its IllegalStateException is wrapped again by the catch below.
			check(instance.isEnumConstant) { "INSTANCE is not enum constant" }
			instance.isAccessible = true
			// The argument to get is ignored for a static field.
			instance.get(UserAgent::class.java) as IUserAgent
		} catch (ex: Exception) {
			throw IllegalStateException(ex)
		}
	}

	val adManagerFactory: Method
		get() = AdManager::class.java.getDeclaredMethod(
			"create",
			Application::class.java,
			String::class.java,
			StorageOption::class.java,
			IAppdataNetworking::class.java,
			Boolean::class.javaPrimitiveType
		)

	fun createAdManager(
		application: Application,
		applicationIdentifier: String,
		dataDirLocation: StorageOption,
		appdataNetworking: IAppdataNetworking,
		useHttps: Boolean
	): AdManager {
		return try {
			val method = adManagerFactory
			method.isAccessible = true
			// create is static, so the receiver is null; useHttps travels as the primitive boolean
			// the lookup declared.
			method.invoke(null, application, applicationIdentifier, dataDirLocation, appdataNetworking, useHttps) as AdManager
		} catch (ex: Exception) {
			throw IllegalStateException(ex)
		}
	}

	val getUserTokenMethod: Method
		get() = AdManager::class.java.getDeclaredMethod("getUserToken", IAnalyticsUserTokenDownloader.TokenListener::class.java)

	fun getUserToken(adManager: AdManager, tokenListener: IAnalyticsUserTokenDownloader.TokenListener) {
		try {
			val method = getUserTokenMethod
			method.isAccessible = true
			method.invoke(adManager, tokenListener)
		} catch (ex: Exception) {
			throw IllegalStateException(ex)
		}
	}

	val appdataNetworkingMethod: Method
		get() = AdManager::class.java.getDeclaredMethod("getAppdataNetworking")

	fun appdataNetworking(adManager: AdManager): IAppdataNetworking {
		return try {
			val method = appdataNetworkingMethod
			method.isAccessible = true
			method.invoke(adManager) as IAppdataNetworking
		} catch (ex: Exception) {
			throw IllegalStateException(ex)
		}
	}

	val getMraidFileMethod: Method
		get() = AdManager::class.java.getDeclaredMethod("getMraidFile")

	fun getMraidFile(manager: AdManager?): File? {
		// A null manager returns null before any reflection, while a null result from getMraidFile
		// fails the cast and ends up as IllegalStateException.
		if (manager == null) return null

		return try {
			val method = getMraidFileMethod
			method.isAccessible = true
			method.invoke(manager) as File
		} catch (ex: Exception) {
			throw IllegalStateException(ex)
		}
	}

	val invalidateMethod: Method
		get() = AdManager::class.java.getDeclaredMethod("invalidate")

	fun invalidate(adManager: AdManager) {
		try {
			val method = invalidateMethod
			method.isAccessible = true
			method.invoke(adManager)
		} catch (ex: Exception) {
			// Unlike the other calls, a failed invalidate is logged and swallowed, so callers
			// cannot tell whether it ran.
			Log.error(ex)
		}
	}
}

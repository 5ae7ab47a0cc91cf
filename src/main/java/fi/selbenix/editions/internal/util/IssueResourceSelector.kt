package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.editions.internal.io.IssuesJsonStreamParser
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.maggio.reader.model.VariantConfigurator

/**
 * A wrapper for issue variant priority list. The arguments this constructor receives has the
 * highest priority elements at the head of the list.
 */
class IssueResourceSelector private constructor(
	private val preferredVariants: Array<String>
	)
	: IssuesJsonStreamParser.VariantSelector {

	/**
	 * The index in preferredVariants of the best variant matched so far, where 0 is the best and
	 * -1 means no match yet.
	 */
	private var matchedVariantIndex = -1

	/**
	 * Must be called between issues. Otherwise the previous issue's match would block worse-ranked
	 * variants of the next one.
	 */
	override fun reset()
	{
		matchedVariantIndex = -1
	}

	override fun shouldParseVariant(variantName: String): Boolean {
		return preferredVariants.contains(variantName)
	}

	override fun onVariant(issue: RemoteIssue, variant: RemoteIssue.Variant) {
		// The top priority variant is already chosen, so nothing can replace it.
		if (matchedVariantIndex == 0) return

		for (i in preferredVariants.indices) {
			// Stop once the ranks being checked are worse than the current match. A variant of
			// equal or better rank can still replace it.
			if (matchedVariantIndex != -1 && i > matchedVariantIndex) return
			if (preferredVariants[i].equals(variant.name, ignoreCase = true)) {
				matchedVariantIndex = i
				// Properly copy
				issue.variant = RemoteIssue.Variant(variant)
				return
			}
		}
	}

	companion object {
		@JvmStatic
		fun from(context: Context): IssueResourceSelector {
			return IssueResourceSelector(
				/* preferredVariants = */
				VariantConfigurator.buildPrioritizedSupportedVariantsList(context).toTypedArray()
			)
		}
	}
}

/*
 * A callback that updates the saved articles service when the Optional holds one and does nothing
 * when it is empty.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Optional
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService

internal object UpdateSavedArticlesAction : (Optional<SavedArticlesService>) -> Unit {
    override fun invoke(optional: Optional<SavedArticlesService>) {
        optional.value?.update()
    }
}

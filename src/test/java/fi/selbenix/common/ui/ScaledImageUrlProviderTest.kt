package fi.selbenix.common.ui

import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider.ScaledImageMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ScaledImageUrlProviderTest {
    @Test
    fun replacesSizeAndModeKeepingTheOtherParameters() {
        // Width, height, dpr and mode are removed and then appended in that order after the
        // parameters that are kept, so q moves to the front.
        assertEquals("https://img.example/a.jpg?q=80&width=300&height=200&dpr=2&mode=crop",
            ScaledImageUrlProvider.scaledImageUrl("https://img.example/a.jpg?width=10&q=80&mode=fit", 300, 200, ScaledImageMode.CROP, 2))
        assertEquals("https://img.example/a.jpg?width=300&height=200&dpr=3&mode=crop",
            ScaledImageUrlProvider.scaledImageUrl("https://img.example/a.jpg", 300, 200, ScaledImageMode.CROP, 3))
        assertEquals("https://img.example/a.jpg?width=300&height=200&dpr=1&mode=crop",
            ScaledImageUrlProvider.scaledImageUrl("https://img.example/a.jpg", 300, 200, ScaledImageMode.CROP, 1))
        // The IntSize overload always uses stretch mode.
        assertEquals("https://img.example/a.jpg?width=300&height=200&dpr=1&mode=stretch",
            ScaledImageUrlProvider.scaledImageUrl("https://img.example/a.jpg", IntSize(300, 200), 1))
        // A string that does not parse as a URL is returned unchanged.
        assertEquals("not a url", ScaledImageUrlProvider.scaledImageUrl("not a url", 300, 200, ScaledImageMode.FIT, 1))
    }

    @Test
    fun movesTheCenterBeforeScaling() {
        // The center goes in before the size parameters, and it replaces an earlier center-x.
        assertEquals("https://img.example/b.jpg?k=v&center-x=0.25&center-y=0.75&width=40&height=30&dpr=1&mode=fit",
            ScaledImageUrlProvider.scaledImageUrl("https://img.example/b.jpg?center-x=0.1&k=v", 40, 30,
                ScaledImageMode.FIT, 1, 0.25f, 0.75f))
        // With one coordinate null, no center is added at all.
        assertEquals("https://img.example/b.jpg", ScaledImageUrlProvider.centeredImageUrl("https://img.example/b.jpg", 0.5f, null))
    }
}

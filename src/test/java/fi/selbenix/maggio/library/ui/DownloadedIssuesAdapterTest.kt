/*
 * Robolectric test that binds two issues to DownloadedIssuesAdapter inside a RecyclerView and
 * checks each row's selection overlay. The delegate marks index 1 as selected, and the asserts
 * read adapter positions 1 and 2. So the second issue sits at position 2 and is the one marked,
 * while its overlay must span its card and have a background.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.joroistenlehti.R
import fi.selbenix.editions.internal.catalog.MaggioIssue
import fi.selbenix.editions.internal.model.RemoteIssue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadedIssuesAdapterTest {
    /**
     * The guid doubles as the issue's name.
     */
    private fun issue(guid: String) = MaggioIssue(RemoteIssue().also { it.guid = guid; it.name = guid }, true, true, null)

    @Test
    fun marksTheIssuesSelectedInDeleteMode() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The click callback ignores its arguments; only the selection delegate matters here.
        val adapter = DownloadedIssuesAdapter(activity, View(activity), { _, _, _ -> }, object : DownloadedIssuesAdapter.SelectionDelegate {
            override fun isSelected(position: Int) = position == 1
        })
        // A linear layout manager lays out both issue rows so their view holders exist.
        val grid = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        activity.setContentView(grid)
        adapter.setIssues(listOf(issue("dea24a62-8de4-4a26-af09-3b0f68052e4c"), issue("56f6e400-88d0-46bc-9373-8d8d3082cb55")))
        // Running the looper lets the RecyclerView lay out and bind the new issues.
        shadowOf(Looper.getMainLooper()).idle()

        // The !! fails the test if no view holder was laid out at that position.
        val overlays = (1..2).map { grid.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.m_selected_issue_overlay) }
        assertEquals(listOf(View.GONE, View.VISIBLE), overlays.map { it.visibility })
        // The mark covers the issue's card, cover included.
        assertEquals((overlays[1].parent as View).height, overlays[1].height)
        assertNotNull(overlays[1].background)
    }
}

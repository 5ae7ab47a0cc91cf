/*
 * Builds the crossword overlays for one page of a spread view and keeps them in step. On
 * construction it creates a container, plus one PuzzleController per crossword, each with its own
 * PuzzleStore, and adds the container to the host as an auxiliary view. Afterwards it keeps only
 * one puzzle focused and reports the first typed character to the callback. It also sizes the
 * container when updateLayout is called, and invalidate detaches it.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.reader.model.Size
import fi.selbenix.maggio.reader.view.AuxiliaryView
import fi.selbenix.maggio.reader.view.SpreadView

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class PageViewPuzzlesManager(
    hostView: SpreadView,
    private val model: CrosswordsPageModel,
    private val screenDensity: Float,
    private val storagePath: String,
    private val userDidStartFillingCrosswordCallback: () -> Unit,
) : PuzzleController.PuzzleControllerListener {
    /**
     * Held weakly so this manager does not keep the host view alive; methods that need it return
     * early once it is gone.
     */
    private val hostView = WeakReference(hostView)
    private var puzzlesContainer: PuzzlesViewContainer? = null
    private var wrappedViews = ArrayList<PuzzleController>()

    /**
     * A single thread runs file work for every store on this page one task at a time, in
     * submission order.
     */
    private val fileSystemExecutor = Executors.newSingleThreadExecutor()

    init {
        // If the context is null nothing is built: the container stays null and the controller
        // list stays empty.
        hostView.context?.let { context ->
            puzzlesContainer =
                PuzzlesViewContainer(
                    context,
                    { updatePuzzlesLayouts() },
                    { clearFocus() },
                )

            model.crosswords.forEach {
                val id = it.id
                // Each crossword saves to storagePath/id, so two crosswords with the same id would
                // share one path.
                val fullStoragePath = File(storagePath, id).absolutePath

                val puzzleStore =
                    PuzzleStore(
                        "$fullStoragePath",
                        fileSystemExecutor,
                        UiThreadExecutor,
                    )

                val wrappedView =
                    PuzzleController(context, it, screenDensity, puzzleStore)
                wrappedView.setListener(this)
                wrappedViews.add(wrappedView)

                puzzlesContainer?.addView(wrappedView.view)
            }

            hostView.addAuxiliaryView(AuxiliaryView(puzzlesContainer))
        }
    }

    private fun clearFocus() {
        wrappedViews.forEach {
            it.clearFocus()
        }
    }

    private fun updatePuzzlesLayouts() {
        wrappedViews.forEach {
            it.layoutView()
        }
    }

    /**
     * Returns without clearing anything if the host was already collected.
     */
    fun invalidate() {
        val hostView = this.hostView.get() ?: return
        hostView.removeAuxiliaryView(puzzlesContainer)
        puzzlesContainer = null
        wrappedViews.clear()
    }

    /**
     * Keeps focus exclusive: every other controller loses focus when one gains it.
     */
    override fun onFocusReceived(controller: PuzzleController) {
        wrappedViews.forEach {
            if (it !== controller) {
                it.clearFocus()
            }
        }
    }

    override fun userDidEnterFirstCharacter(controller: PuzzleController) {
        userDidStartFillingCrosswordCallback()
    }

    fun puzzlesDidAppear() {
        wrappedViews.forEach {
            it.didAppear()
        }
    }

    /**
     * The container is laid out at the unscaled page size and the zoom is passed separately as
     * originalScale. For a page 300 wide at density 2, originalWidth is 600. A width of 1200 then
     * gives scaleX 2, and realWidth is 1200 × 0.5 = 600. Only scaleX is stored.
     */
    fun updateLayout(
        pageSize: Size,
        originY: Int,
        originX: Int,
        width: Int,
        height: Int,
    ) {
        val hostView = this.hostView.get() ?: return

        val originalWidth = pageSize.width * screenDensity
        val originalHeight = pageSize.height * screenDensity

        val scaleX = width / originalWidth
        val scaleY = height / originalHeight

        val realWidth = (width * (1 / scaleX)).toInt()
        val realHeight = (height * (1 / scaleY)).toInt()

        puzzlesContainer?.layout(
            originX,
            originY,
            originX + realWidth,
            originY + realHeight,
        )

        val auxiliaryView = hostView.getAuxiliaryView(puzzlesContainer)

        // After invalidate the host no longer knows the container, so this warns and skips the
        // scale and position update.
        if (auxiliaryView === null) {
            Log.warn("Auxiliary view is null.")
            return
        }

        auxiliaryView.originalScale = scaleX
        auxiliaryView.setOriginalPosition(originX, originY)
    }
}

/*
 * Drives one crossword grid on screen by turning the view's taps, typed characters, back and
 * orientation presses into new view models. Each handler replaces viewModel with one derived from
 * the current model, then pushes it to view.update. Construction registers this controller as the
 * view's listener and starts an asynchronous load from the store, whose result replaces the model
 * later. Each typed character is saved through the store. When no stored file exists yet, that
 * save also notifies the listener and the highlight coordinator. The listener is held weakly and
 * may be absent.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import java.lang.ref.WeakReference

class PuzzleController(context: Context, val model: CrosswordsModel, val scale: Float, private val store: PuzzleStore) :
    PuzzleViewListener {
    /**
     * Held weakly so this controller does not keep the listener alive; once the reference is
     * cleared, callbacks are silently dropped.
     */
    private var listener: WeakReference<PuzzleControllerListener>? = null
    /**
     * Replaced wholesale by every handler; the view shows a new model only after view.update is
     * called with it.
     */
    var viewModel: PuzzleViewModel = PuzzleViewModel(model, scale)
    val view: PuzzleView = PuzzleView(context, viewModel)
    private val puzzleViewHighlightCoordinator: PuzzleViewHighlightCoordinator = PuzzleViewHighlightCoordinator(view, context)

    init {
        view.setListener(this)
        // The load completes later, so the view first shows the initial model and is updated again
        // when stored fill arrives.
        loadState()
    }

    override fun boxTapped(boxId: String) {
        this.viewModel = this.viewModel.modelWithBoxTapped(boxId)
        this.view.update(viewModel)
        this.listener?.get()?.onFocusReceived(this)
    }

    override fun charChanged(boxId: String, char: String) {
        // isNotBlank already implies non-empty: a deletion ("") or a space (" ") keeps focus on
        // the same box, while "A" moves to the next one.
        val shouldAdvance = char.isNotEmpty() && char.isNotBlank()
        this.viewModel = this.viewModel.modelWithCharChange(boxId, char)
        // The store reads viewModel only when its exists callback runs, so the saved fill already
        // contains this character.
        this.saveState()
        if (shouldAdvance) {
            this.goNextFrom(boxId)
        }
        this.view.update(viewModel)
    }

    fun clearFocus() {
        this.viewModel = this.viewModel.modelWithNoFocus()
        this.view.update(viewModel)
    }

    override fun goBack() {
        // With no active box, back does nothing.
        val boxViewModel = this.viewModel.getActiveBoxView() ?: return
        this.goPreviousFrom(boxViewModel.id)
    }

    fun layoutView() {
        this.view.layout(
            this.viewModel.rect.left,
            this.viewModel.rect.top,
            this.viewModel.rect.right,
            this.viewModel.rect.bottom
        )
    }

    fun setListener(listener: PuzzleControllerListener?) {
        // Passing null clears the listener.
        this.listener = listener?.let { WeakReference(listener) }
    }

    override fun switchOrientation() {
        val boxViewModel = this.viewModel.getActiveBoxView() ?: return
        // Re-taps the active box through the same model call as boxTapped, but without notifying
        // the listener.
        this.viewModel = this.viewModel.modelWithBoxTapped(boxViewModel.id)
        this.view.update(viewModel)
    }

    private fun goNextFrom(boxId: String) {
        val currentBoxViewModel = this.viewModel.boxViewModels[boxId] ?: return
        // The view model's idx indexes model.boxes, so both must describe boxes in the same order.
        val currentBoxModel = model.boxes[currentBoxViewModel.idx]
        // A null index means there is no next box in the current orientation; focus then stays
        // where it is.
        val directionIndex = currentBoxModel.nextNeighbor(this.viewModel.getOrientation())

        if (directionIndex != null) {
            val nextBoxModel = model.boxes[directionIndex]
            this.viewModel = this.viewModel.modelWithBoxActivated(nextBoxModel.id)
            this.view.update(this.viewModel)
        }
    }

    private fun goPreviousFrom(boxId: String) {
        val currentBoxViewModel = this.viewModel.boxViewModels[boxId] ?: return
        val currentBoxModel = model.boxes[currentBoxViewModel.idx]
        // A null index means there is no previous box in the current orientation, so focus stays
        // put.
        val previousIndex = currentBoxModel.prevNeighbor(this.viewModel.getOrientation())

        if (previousIndex != null) {
            val previousBoxModel = model.boxes[previousIndex]
            this.viewModel = this.viewModel.modelWithBoxActivated(previousBoxModel.id)
            this.view.update(this.viewModel)
        }
    }

    private fun loadState() {
        this.store.loadState(this.viewModel) {
            this.viewModel = it
            this.view.update(this.viewModel)
        }
    }

    private fun saveState() {
        // The callback runs on the store's file-system executor, so the listener call, coordinator
        // call and save all happen there rather than on the calling thread.
        this.store.exists {
            // No stored state yet means this is the user's first entry
            if (!it) {
                listener?.get()?.userDidEnterFirstCharacter(this)
                puzzleViewHighlightCoordinator.userHasInteractedWithPuzzles()
            }
            // Reads viewModel at callback time, so it saves whatever model is current then.
            this.store.saveState(viewModel)
        }
    }

    fun didAppear() {
        puzzleViewHighlightCoordinator.opportunityToHighlight()
    }

    interface PuzzleControllerListener {
        fun onFocusReceived(controller: PuzzleController)
        fun userDidEnterFirstCharacter(controller: PuzzleController)
    }
}

/*
 * Hosts the book library inside a fragment. The tab list comes from a string array argument that
 * create puts in the arguments, and onCreateView inflates the binding. Once the view exists,
 * onViewCreated fetches the shared controller from Provider through a callback and asks it to draw
 * the library into the binding root, with a BooksTopBarController as its action bar. Back clicks
 * from that bar are passed to the activity. Subscriptions go into disposeBag, which is cleared
 * when the view is destroyed and disposed with the fragment.
 */
package fi.selbenix.maggio.library.books

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.databinding.MFragmentBooksBinding
import fi.selbenix.rxjava.disposables.CompositeDisposable

class BooksContainerFragment : Fragment(), TabVisibility {
    private val bookLibraryController: ProviderSingleWrapper<Optional<BookLibraryController>> =
        Provider.bookLibraryController
    private var binding: MFragmentBooksBinding? = null
    internal val disposeBag = CompositeDisposable()
    /**
     * Built in onCreate; while it is null, onViewCreated shows nothing.
     */
    private var userProfile: UserProfile? = null

    /**
     * tabs given in [arguments], or an empty list if none.
     */
    internal val tabs: List<Tab> by lazy {
        // Identifiers that tabFromIdentifier does not know are dropped, so ["front_page", "x"]
        // gives [FEATURED]. The list is read once, on first use.
        arguments?.getStringArrayList(KEY_TABS)?.mapNotNull { tabIdentifier ->
            tabFromIdentifier(tabIdentifier)
        } ?: emptyList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userProfile = UserProfile.newInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = MFragmentBooksBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If there is no activity, binding or profile, the view is left empty and no controller is
        // requested.
        val activity = context as? Activity ?: return
        val b = binding ?: return
        val userProfile = userProfile ?: return
        bookLibraryController.get {
            // An empty Optional means no library controller is available, so the library is not
            // shown.
            val bookLibraryController = it.value ?: return@get
            val topBarController = BooksTopBarController(
                context = activity,
                userProfile = userProfile,
            ).also {
                // Only Back clicks are handled here; other click kinds from the top bar are
                // ignored by this fragment.
                it.onButtonClicked
                    .filter { it is ActionBarProvider.ButtonClick.Back }
                    .subscribeBy {
                        (context as? Activity)?.onBackPressed()
                    }
                    .disposeIn(disposeBag)
            }
            // The fragment must be created with at least one recognised tab, because first()
            // throws on an empty list.
            bookLibraryController.showLibraryInView(
                rootContext = activity,
                viewGroup = b.root,
                fragmentManager = childFragmentManager,
                tabs = tabs,
                defaultTab = tabs.first(),
                actionBarProvider = topBarController,
            )
        }
    }

    /**
     * Forwards tab bar visibility to the controller whenever one is present.
     */
    override fun onTabVisibilityChanged(isVisible: Boolean) {
        bookLibraryController.get {
            it.value?.setLibraryVisible(isVisible)
        }
    }

    override fun onDestroyView() {
        val activity = context as? Activity ?: return
        bookLibraryController.get {
            it.value?.onDestroyView(activity = activity)
        }
        // clear drops this view's subscriptions but keeps the bag usable for the next view;
        // dispose in onDestroy ends it for good.
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        disposeBag.dispose()
        super.onDestroy()
    }

    companion object {
        private const val KEY_TABS = "tabs"

        /**
         * The list is copied into an ArrayList because a Bundle only stores string lists of that
         * type.
         */
        fun create(tabs: List<String>): BooksContainerFragment = BooksContainerFragment().apply {
            arguments = Bundle().apply {
                putStringArrayList(KEY_TABS, ArrayList(tabs))
            }
        }
    }
}

/*
 * Drives a delete-items toolbar that switches between an inactive container holding an activate
 * button and an active container holding delete, select and done buttons. Clicking activate resets
 * the button states through update(false), swaps which container is visible, and tells the
 * Listener that deletion mode has started. Delete and done both end in close(), which restores the
 * inactive container and reports onDone only when the active one was showing. The owner calls
 * update after each selection change and setVisible to show or hide the whole bar.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;
import android.widget.Button;

import fi.joroistenlehti.R;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;

class DeleteItemsToolbar
{
  /**
   * Taken from the shared holder once, at construction; every button label is looked up through
   * it.
   */
  private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

  // -----Listener-----

  public interface Listener
  {
    boolean viewContainsItems();
    void onDeleteButton();
    void onSelectButton();
    void onDone();
    void onItemDeletionModeActivated();
  }

  // -----Instance state items-----

  private final Listener mListener;

  private final View mDeleteItemsToolbar;
  private final View mInactiveContainer;
  private final View mActiveContainer;

  private final Button mActivateDeleteItemsButton;
  private final Button mDeleteButton;
  private final Button mSelectButton;

  // -----Constructor-----

  public DeleteItemsToolbar( final View deleteItemsToolbar, final View inactiveContainer, final View activeContainer,
      final String activateButtonText, final Listener listener)
  {
    mDeleteItemsToolbar = deleteItemsToolbar;
    mInactiveContainer = inactiveContainer;
    mActiveContainer = activeContainer;
    mListener = listener;

    // Each button is required; a missing id makes the constructor throw IllegalStateException, so
    // the given layouts must contain all four.
    mActivateDeleteItemsButton = mInactiveContainer.findViewById(R.id.m_toolbar_delete_items_button);
    if (mActivateDeleteItemsButton == null)
      throw new IllegalStateException("deleteItemsButton cannot be null");

    mDeleteButton = mActiveContainer.findViewById(R.id.m_toolbar_delete_items_delete_button);
    if (mDeleteButton == null)
      throw new IllegalStateException("mDeleteButton cannot be null");

    mSelectButton = mActiveContainer.findViewById(R.id.m_toolbar_delete_items_select_all_button);
    if (mSelectButton == null)
      throw new IllegalStateException("mSelectButton cannot be null");

    final Button doneButton = mActiveContainer.findViewById(R.id.m_toolbar_delete_items_done_button);
    if (doneButton == null)
      throw new IllegalStateException("doneButton cannot be null");

    mActivateDeleteItemsButton.setText(activateButtonText);
    mDeleteButton.setText(mLocaleContext.getString(R.string.ui_delete));
    mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
    doneButton.setText(mLocaleContext.getString(R.string.ui_done));

    mActivateDeleteItemsButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v)
      {
        // Runs before the containers swap, so delete starts disabled and the select button reads
        // select all when deletion mode opens.
        DeleteItemsToolbar.this.update(false);

        mInactiveContainer.setVisibility(View.GONE);
        mActiveContainer.setVisibility(View.VISIBLE);

        mListener.onItemDeletionModeActivated();
      }
    });

    mDeleteButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v)
      {
        // The listener acts on the current selection before close() runs, so onDeleteButton always
        // comes before onDone.
        mListener.onDeleteButton();
        DeleteItemsToolbar.this.close();
      }
    });

    mSelectButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v)
      {
        mListener.onSelectButton();
      }
    });

    doneButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(final View v)
      {
        DeleteItemsToolbar.this.close();
      }
    });
  }

  // -----Public-----

  public void close()
  {
    // onDone fires only if the active container was not GONE. Calling close twice, or calling
    // setVisible(false) while already inactive, changes the views but does not notify the listener
    // again; INVISIBLE still counts as showing.
    final boolean triggerListener = mActiveContainer.getVisibility() != View.GONE;

    mInactiveContainer.setVisibility(View.VISIBLE);
    mActiveContainer.setVisibility(View.GONE);

    if (triggerListener)
      mListener.onDone();
  }

  public void setSelectAllEnabled(final boolean enabled)
  {
    if (enabled)
      mSelectButton.setVisibility(View.VISIBLE);
    else
      mSelectButton.setVisibility(View.GONE);
  }

  public void setVisible(final boolean visible)
  {
    if (visible)
    {
      mDeleteItemsToolbar.setVisibility(View.VISIBLE);
    }
    else
    {
      mDeleteItemsToolbar.setVisibility(View.GONE);
      this.close();
    }
  }

  public void update(final boolean deletable)
  {
    mDeleteButton.setEnabled(deletable);
    // Asks the listener on each update, so the activate button follows the view's current contents
    // rather than a cached value.
    mActivateDeleteItemsButton.setEnabled(mListener.viewContainsItems());

    if (deletable)
      mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_none));
    else
      mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
  }

  public int getHeight()
  {
    // Follows View.getHeight, so it is 0 until the toolbar has been laid out, and includes no
    // margins.
    return mDeleteItemsToolbar.getHeight();
  }
}

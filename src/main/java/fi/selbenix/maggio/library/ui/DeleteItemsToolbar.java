package fi.selbenix.maggio.library.ui;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;

import fi.selbenix.maggio.library.standalone.R;

/**
 * Helper class that manages UI logic for the delete toolbar buttons, so it is not copy pasted into all of the various
 * activities where this logic is needed.
 */
public class DeleteItemsToolbar {

    public interface Listener {
        /**
         * Called to check if the view is not empty and therefore can delete items.
         * @return true if the view is not empty and therefore can delete items, false if the view is empty.
         */
        boolean viewContainsItems();

        /**
         * Called when the select button is pressed to change the selection state.
         */
        void onSelectButton();

        /**
         * Called when the delete button is pressed to delete the selected items.
         */
        void onDeleteButton();

        /**
         * Called when the done button is pressed.
         */
        void onDone();

        /**
         * Called when item deletion mode is activated.
         */
        void onItemDeletionModeActivated();
    }

    private final Listener mListener;
    private final View mDeleteItemsToolbar;
    private final View mInactiveContainer;
    private final View mActiveContainer;
    private final Button mActivateDeleteItemsButton;
    private final Button mDeleteButton;
    private final Button mSelectButton;
    private final Resources mResources;

    /**
     * The activate button must sit in inactiveContainer and the delete, select and done buttons in
     * activeContainer. A missing one aborts construction before any listener is attached.
     */
    public DeleteItemsToolbar(View toolbar, View inactiveContainer, View activeContainer, String deleteButtonTitle, Listener listener) {
        mDeleteItemsToolbar = toolbar;
        mInactiveContainer = inactiveContainer;
        mActiveContainer = activeContainer;
        mListener = listener;
        mResources = mDeleteItemsToolbar.getResources();

        mActivateDeleteItemsButton = (Button) inactiveContainer.findViewById(R.id.m_toolbar_delete_items_button);
        if (mActivateDeleteItemsButton == null) {
            fail("deleteItemsButton cannot be null");
        }

        mDeleteButton = (Button) activeContainer.findViewById(R.id.m_toolbar_delete_items_delete_button);
        if (mDeleteButton == null) {
            fail("mDeleteButton cannot be null");
        }

        mSelectButton = (Button) activeContainer.findViewById(R.id.m_toolbar_delete_items_select_all_button);
        if (mSelectButton == null) {
            fail("mSelectButton cannot be null");
        }

        Button doneButton = (Button) activeContainer.findViewById(R.id.m_toolbar_delete_items_done_button);
        if (doneButton == null) {
            fail("doneButton cannot be null");
        }

        mActivateDeleteItemsButton.setText(deleteButtonTitle);
        mDeleteButton.setText(mResources.getString(R.string.ui_delete));
        mSelectButton.setText(mResources.getString(R.string.ui_select_all));
        doneButton.setText(mResources.getString(R.string.ui_done));

        mActivateDeleteItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This runs before the containers swap, so deletion mode always opens with the
                // delete button disabled and the select button reading "select all". The activate
                // button's enabled state is also re-read from the listener.
                update(false);
                mInactiveContainer.setVisibility(View.GONE);
                mActiveContainer.setVisibility(View.VISIBLE);
                mListener.onItemDeletionModeActivated();
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close() runs after the listener deletes. Because the active container is still
                // visible at that point, onDone is also delivered after onDeleteButton.
                mListener.onDeleteButton();
                close();
            }
        });

        mSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSelectButton();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    // Throws for a missing required view.
    private static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public void close() {
        // Visibility is read before the containers are swapped, because the swap would always make
        // this false. Calling close() while already inactive therefore never fires onDone.
        boolean shouldCallOnDone = (mActiveContainer.getVisibility() != View.GONE);

        mInactiveContainer.setVisibility(View.VISIBLE);
        mActiveContainer.setVisibility(View.GONE);

        //only call onDone if it was showing the active delete items container
        if (shouldCallOnDone) {
            mListener.onDone();
        }
    }

    public int getHeight() {
        return mDeleteItemsToolbar.getHeight();
    }

    /**
     * GONE rather than INVISIBLE, so a hidden select button also gives up its layout space.
     */
    public void setSelectAllEnabled(boolean enabled) {
        if (enabled) {
            mSelectButton.setVisibility(View.VISIBLE);
        } else {
            mSelectButton.setVisibility(View.GONE);
        }
    }

    /**
     * Call this whenever the checked set or the item count changes. With any item checked, the
     * select button offers "select none" instead of "select all". The activate button is enabled
     * only while the listener reports items.
     */
    public void update(boolean hasItemsChecked) {
        mDeleteButton.setEnabled(hasItemsChecked);

        boolean canActivateItemDeletion = mListener.viewContainsItems();
        mActivateDeleteItemsButton.setEnabled(canActivateItemDeletion);

        if (hasItemsChecked) {
            mSelectButton.setText(mResources.getString(R.string.ui_select_none));
        } else {
            mSelectButton.setText(mResources.getString(R.string.ui_select_all));
        }
    }
}

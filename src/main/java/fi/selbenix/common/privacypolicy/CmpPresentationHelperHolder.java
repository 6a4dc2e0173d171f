/*
 * A single shared CmpPresentationHelper that forwards getFragmentManager, showView and removeView
 * to the helper last passed to setPresentationHelper, which sits in a static field. With no helper
 * set, the view calls do nothing and getFragmentManager returns null.
 */
package fi.selbenix.common.privacypolicy;

import android.view.View;

import androidx.fragment.app.FragmentManager;

public final class CmpPresentationHelperHolder implements CmpPresentationHelper {
    private static CmpPresentationHelper presentationHelper;

    private CmpPresentationHelperHolder() {
    }

    @Override
    public FragmentManager getFragmentManager() {
        FragmentManager fm = null;
        // The static field is read once into a local, so a concurrent change to it between the
        // null check and the call cannot cause a null dereference.
        CmpPresentationHelper cph = presentationHelper;
        if (cph != null) {
            fm = cph.getFragmentManager();
        }
        return fm;
    }

    public final CmpPresentationHelper getPresentationHelper() {
        return presentationHelper;
    }

    @Override
    public void removeView(View view) {
        if (view == null) {
            throw new NullPointerException("view must not be null");
        }
        CmpPresentationHelper cph = presentationHelper;
        if (cph != null) {
            cph.removeView(view);
        }
    }

    public final void setPresentationHelper(CmpPresentationHelper cmpPresentationHelper) {
        presentationHelper = cmpPresentationHelper;
    }

    @Override
    public void showView(View view) {
        if (view == null) {
            throw new NullPointerException("view must not be null");
        }
        CmpPresentationHelper cph = presentationHelper;
        if (cph != null) {
            cph.showView(view);
        }
    }

    public static final CmpPresentationHelperHolder INSTANCE = new CmpPresentationHelperHolder();
}

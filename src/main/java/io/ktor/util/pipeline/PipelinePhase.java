/*
 * Pairs an int tag with an object, and the object's expected type depends on which method is
 * called. toString reads it as a String when the tag is 0. The hover callbacks cast it to a
 * CascadingMenuPopup and manage delayed posts on that popup's submenu hover handler.
 */
package io.ktor.util.pipeline;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MenuItem;

import androidx.appcompat.view.menu.CascadingMenuPopup;
import androidx.appcompat.view.menu.CascadingMenuPopup$3$1;
import androidx.appcompat.view.menu.CascadingMenuPopup$CascadingMenuInfo;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.MenuItemHoverListener;

import java.util.ArrayList;

public final class PipelinePhase implements MenuItemHoverListener {
    public final int classId;
    public final Object name;

    /**
     * The object must match its use: a String for the tag-0 toString, or a CascadingMenuPopup for
     * the hover methods; otherwise the cast throws ClassCastException.
     */
    public PipelinePhase(Object obj, int i) {
        this.classId = i;
        this.name = obj;
    }

    @Override
    public String toString() {
        switch (this.classId) {
            case 0:
                // With tag 0 and name "Setup", the result is Phase('Setup').
                return "Phase('" + ((String) this.name) + "')";
            default:
                return super.toString();
        }
    }

    @Override // androidx.appcompat.widget.MenuItemHoverListener
    public void onItemHoverEnter(MenuBuilder menuBuilder, MenuItemImpl menuItemImpl) {
        CascadingMenuPopup cascadingMenuPopup = (CascadingMenuPopup) this.name;
        Handler handler = cascadingMenuPopup.mSubMenuHoverHandler;
        // A null token removes every pending callback and message, not just those for this menu.
        handler.removeCallbacksAndMessages(null);
        ArrayList arrayList = cascadingMenuPopup.mShowingMenus;
        int size = arrayList.size();
        int i = 0;
        // Linear search of the showing menus for the hovered one; if it is not there, the index
        // becomes -1 and nothing new is posted.
        while (true) {
            if (i >= size) {
                i = -1;
                break;
            } else if (menuBuilder == ((CascadingMenuPopup$CascadingMenuInfo) arrayList.get(i)).menu) {
                break;
            } else {
                i++;
            }
        }
        if (i == -1) {
            return;
        }
        int i2 = i + 1;
        // Takes the menu entry after the hovered one, or null when the hovered menu is the last
        // one showing.
        CascadingMenuPopup$CascadingMenuInfo cascadingMenuInfo = i2 < arrayList.size() ? (CascadingMenuPopup$CascadingMenuInfo) arrayList.get(i2) : null;
        // The post runs 200 ms after the current uptime. It uses the hovered menu as its token, so
        // a hover exit on that menu can cancel exactly these posts.
        handler.postAtTime(new CascadingMenuPopup$3$1(this, cascadingMenuInfo, menuItemImpl, menuBuilder), menuBuilder, SystemClock.uptimeMillis() + 200);
    }

    /**
     * Leaving an item cancels only the posts tagged with this menu; those for other menus stay
     * queued.
     */
    @Override // androidx.appcompat.widget.MenuItemHoverListener
    public void onItemHoverExit(MenuBuilder menuBuilder, MenuItem menuItem) {
        ((CascadingMenuPopup) this.name).mSubMenuHoverHandler.removeCallbacksAndMessages(menuBuilder);
    }
}

/*
 * Sets or clears tints on image views and on the compound drawables of text views; in each helper
 * a null color clears the tint.
 */
package fi.selbenix.common.extensions;

import android.content.res.ColorStateList;
import android.widget.ImageView;
import android.widget.TextView;

public final class ViewsKt {

    /**
     * The Integer is used directly as an ARGB color value, not looked up as a resource.
     */
    public static void setTintColorFromInt(ImageView imageView, Integer colorId) {
        if (colorId != null) {
            imageView.setImageTintList(ColorStateList.valueOf(colorId));
        } else {
            imageView.setImageTintList(null);
        }
    }

    public static void setTintColorFromResource(ImageView imageView, Integer colorRes) {
        if (colorRes != null) {
            // Here the Integer is a color resource, resolved through the view's Context.
            ColorStateList colorStateList = ColorStateList.valueOf(imageView.getContext().getColor(colorRes));
            imageView.setImageTintList(colorStateList);
        } else {
            imageView.setImageTintList(null);
        }

    }

    public static void setDrawableTintColorFromInt(TextView textView, Integer colorId) {
        if (colorId != null) {
            textView.setCompoundDrawableTintList(ColorStateList.valueOf(colorId));
        } else {
            textView.setCompoundDrawableTintList(null);
        }
    }
}

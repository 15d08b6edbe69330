/*
 * Small view helpers: typed findViewById wrappers, a per-row child lookup cache kept in a view's
 * tag, and setters for an ImageView bitmap or a TextView's text.
 */
package tutoring.framework.android.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewTool {

    public static <T extends View> T findViewById(Activity target, int id) {
        // The cast is unchecked, so a wrong target type fails only where the caller uses the
        // result.
        return (T) target.findViewById(id);
    }

    public static <T extends View> T findViewById(View target, int id) {
        return (T) target.findViewById(id);
    }

    public static <T extends View> T getViewFromListViewChildViewHolder(View view, int id) {
        // Requires the row's tag to be unset or this SparseArray; any other tag throws
        // ClassCastException.
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (null == viewHolder) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }

        View childView = viewHolder.get(id);
        // A missing child is stored as null, which get also returns, so the search repeats on each
        // call.
        if (null == childView) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }

        return (T) childView;
    }

    public static void bmpIntoView(View target, Bitmap bmp) {
        if (target instanceof ImageView) {
            ((ImageView) target).setImageBitmap(bmp);
        }
    }

    public static void textViewSetText(View target, int txViewId, String text) {
        TextView v = target.findViewById(txViewId);
        // Throws NullPointerException when no view has txViewId.
        v.setText(text);
    }

}

/*
 * Frees memory held by view trees by detaching and clearing drawables and drawing caches, and by
 * removing children. recycleViews and recycleDrawables walk a whole tree and then request garbage
 * collection. recursiveRecycle passes any AdapterView it meets to its RecyclableBaseAdapter, whose
 * recycleAdapterAll calls back into recursiveRecycle for each row that adapter inflated.
 * RecyclableBaseAdapter.getView calls recycleAdapterHalf when inflating a row runs out of memory,
 * then retries.
 */
package com.landario.mobile.clog.list;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public final class ViewRecycler {

    public static void recycleViews(View rootView) {
        recursiveRecycle(rootView);
        System.gc();
    }

    public static void recycleDrawables(View rootView) {
        recursiveRecycleDrawables(rootView);
        System.gc();
    }

    /**
     * Recycles the older half, since getView appends each new row at the end. For example, 7
     * entries give half 3, so entries 0 to 2 are recycled and removed and 4 remain. Iteration over
     * the subList view ends before any removal, because changing the backing list during that
     * iteration would invalidate the view. A reference already cleared yields null, which
     * recursiveRecycle ignores.
     */
    public static void recycleAdapterHalf(List<WeakReference<View>> recycleViewList) {
        int half = recycleViewList.size() / 2;
        for(WeakReference<View> item : recycleViewList.subList(0 , half)) {
            ViewRecycler.recursiveRecycle(item.get());
        }
        for(int i=0; i < half; i++) {
            recycleViewList.remove(0);
        }
        System.gc();
    }

    @SuppressLint("NewApi")
    public static void recursiveRecycleDrawables(View view) {
        // AdapterViews are skipped entirely and no children are removed, so this strips drawables
        // while leaving the tree intact.
        if (view == null || view instanceof AdapterView<?>) {
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                recursiveRecycleDrawables(group.getChildAt(i));
            }
        }

        view.destroyDrawingCache();
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Drawable d = imageView.getDrawable();
            if (d != null) {
                // Clearing the callback first stops the detached drawable from referring back to
                // the view.
                d.setCallback(null);
                imageView.setImageDrawable(null);
            }
        }

        Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
            // setBackground exists only from JELLY_BEAN on, so older versions use
            // setBackgroundDrawable. The NewApi lint suppression relies on this check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(null);
            } else {
                view.setBackground(null);
            }
        }
    }

    @SuppressLint("NewApi")
    public static void recursiveRecycle(View view) {
        if (view == null) {
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // An AdapterView's children are rows owned by its adapter. They are left in place and
            // released through recycleAdapterAll, but only when the adapter is a
            // RecyclableBaseAdapter.
            if (group instanceof AdapterView<?>) {
                Adapter adapter = ((AdapterView<?>) group).getAdapter();
                if (adapter instanceof RecyclableBaseAdapter<?>) {
                    ((RecyclableBaseAdapter<?>) adapter).recycleAdapterAll();
                }
            } else {
                // The count is read once, and children are visited before removeAllViews, because
                // removing them first would leave them unvisited.
                int count = group.getChildCount();
                for (int i = 0; i < count; i++) {
                    recursiveRecycle(group.getChildAt(i));
                }

                group.removeAllViews();
            }
        }

        view.destroyDrawingCache();
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Drawable d = imageView.getDrawable();
            if (d != null) {
                d.setCallback(null);
                imageView.setImageDrawable(null);
            }
        }

        Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(null);
            } else {
                view.setBackground(null);
            }
        }
    }

    /**
     * Works like recursiveRecycle for a ViewGroup root, except that the root's drawing cache is
     * kept. A ViewGroup can never be an ImageView, so no image is cleared at the root.
     */
    @SuppressLint("NewApi")
    public static void recursiveRecycle2(ViewGroup vg) {
        if (vg == null) {
            return;
        }

        if (vg instanceof AdapterView<?>) {
            Adapter adapter = ((AdapterView<?>) vg).getAdapter();
            if (adapter instanceof RecyclableBaseAdapter<?>) {
                ((RecyclableBaseAdapter<?>) adapter).recycleAdapterAll();
            }
        } else {
            int count = vg.getChildCount();
            for (int i = 0; i < count; i++) {
                recursiveRecycle(vg.getChildAt(i));
            }

            vg.removeAllViews();
        }

        Drawable background = vg.getBackground();
        if (background != null) {
            background.setCallback(null);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                vg.setBackgroundDrawable(null);
            } else {
                vg.setBackground(null);
            }
        }
    }
}

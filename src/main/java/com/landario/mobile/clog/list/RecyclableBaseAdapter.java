package com.landario.mobile.clog.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class RecyclableBaseAdapter<T> extends BaseAdapter {

    /** The internal data list of adapter */
    private List<T> mItemList = null;

    /** The WeakReference list of inflated item views, used for recycling */
    private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

    private Context mContext;

    /**
     * Creates an adapter which automatically deals with the view recycling
     * 
     * @param itemList
     *            The list which have the data of this adapter
     */
    public RecyclableBaseAdapter(Context context, List<T> itemList) {
        mContext = context;
        mItemList = itemList;
    }

    public int getCount() {

        if (mItemList != null)
            return mItemList.size();
        return 0;
    }

    public T getItem(int position) {

        // Returns null for positions past the end or for a null list, and that null is passed on
        // to getResourceId and setViewData.
        if (mItemList != null && mItemList.size() > position)
            return mItemList.get(position);
        return null;
    }

    /** {@inheritDoc} do not override this method anymore */
    public final View getView(int position, View v, ViewGroup parent) {
        T item = getItem(position);
        if (v == null) {
            int resId = getResourceId(item);

            v = LayoutInflater.from(mContext).inflate(resId, null);

            try {
                Holder holder = getViewHolder(resId, v);
                setViewData(holder, position, item);
            } catch (OutOfMemoryError oom) {
                if(mRecycleList.size() > parent.getChildCount()) {
                    ViewRecycler.recycleAdapterHalf(mRecycleList);
                    return getView(position, null, parent);
                }
                throw oom;
            }
            mRecycleList.add(new WeakReference<View>(v));
        } else {
            setViewData((Holder) v.getTag(), position, item);
        }
        return v;
    }

    /**
     * Sets the data for the item at 'position'
     * 
     * @param holder
     *            Holder object of this row item
     * @param position
     *            The position of this item in whole adapter view
     * @param data
     *            the data item at 'position'
     */
    public abstract void setViewData(Holder holder, int position, T data);

    /**
     * Returns the resource id of the item layout
     */
    public abstract int getResourceId(T data);

    /**
     * Returns the Holder Object for a newly inflated item view
     * @param resId
     *            The layout resource id the view was inflated from
     * @param v
     *            The inflated item view
     */
    public abstract Holder getViewHolder(int resId, View v);

    /**
     * Replaces the data list of this adapter.
     */
    public void changeItemList(List<T> list) {
        mItemList = list;
    }

    public List<T> getItemList(){
        return mItemList;
    }

    public Context getContext() {
        return mContext;
    }

    public void recycleAdapterAll() {
        // References may already be cleared; recursiveRecycle ignores nulls. The list itself is
        // left as is.
        for(WeakReference<View> item : mRecycleList) {
            ViewRecycler.recursiveRecycle(item.get());
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface Holder {
    }

}

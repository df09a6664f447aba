// Stand-in for Realm android-adapters (io.realm), which are not served: adapters over live Realm results.
package io.realm;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {
    private final boolean mAutoUpdate;
    /**
     * Any change redraws the whole list in this stub, while Realm's adapter reports the inserted,
     * deleted and changed ranges.
     */
    private final RealmChangeListener<RealmResults<T>> mListener = results -> notifyDataSetChanged();
    @Nullable
    private OrderedRealmCollection<T> mData;

    public RealmRecyclerViewAdapter(@Nullable OrderedRealmCollection<T> data, boolean autoUpdate) {
        mAutoUpdate = autoUpdate;
        mData = data;
        listen(true);
    }

    @SuppressWarnings("unchecked")
    private void listen(boolean on) {
        if (!mAutoUpdate || !(mData instanceof RealmResults)) return;
        RealmResults<T> results = (RealmResults<T>) mData;
        if (on) results.addChangeListener(mListener);
        else results.removeChangeListener(mListener);
    }

    @Override
    public int getItemCount() {
        return mData != null && mData.isValid() ? mData.size() : 0;
    }

    @Nullable
    public T getItem(int index) {
        return mData != null && mData.isValid() ? mData.get(index) : null;
    }

    @Nullable
    public OrderedRealmCollection<T> getData() {
        return mData;
    }

    public void updateData(@Nullable OrderedRealmCollection<T> data) {
        listen(false);
        mData = data;
        listen(true);
        notifyDataSetChanged();
    }
}

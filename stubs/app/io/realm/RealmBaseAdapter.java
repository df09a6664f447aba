// Stand-in for Realm android-adapters (io.realm), which are not served: adapters over live Realm results.
package io.realm;

import android.widget.BaseAdapter;

import androidx.annotation.Nullable;

public abstract class RealmBaseAdapter<T extends RealmModel> extends BaseAdapter {
    private final RealmChangeListener<RealmResults<T>> mListener = results -> notifyDataSetChanged();
    @Nullable
    protected OrderedRealmCollection<T> adapterData;

    public RealmBaseAdapter(@Nullable OrderedRealmCollection<T> data) {
        adapterData = data;
        listen(true);
    }

    @SuppressWarnings("unchecked")
    private void listen(boolean on) {
        // Only RealmResults get a listener in this stub, while Realm's adapter also listens to a
        // RealmList.
        if (!(adapterData instanceof RealmResults)) return;
        RealmResults<T> results = (RealmResults<T>) adapterData;
        if (on) results.addChangeListener(mListener);
        else results.removeChangeListener(mListener);
    }

    @Override
    public int getCount() {
        return adapterData != null && adapterData.isValid() ? adapterData.size() : 0;
    }

    @Override
    @Nullable
    public T getItem(int position) {
        return adapterData != null && adapterData.isValid() ? adapterData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateData(@Nullable OrderedRealmCollection<T> data) {
        listen(false);
        adapterData = data;
        listen(true);
        notifyDataSetChanged();
    }
}

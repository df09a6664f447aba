/*
 * Keeps an empty-state view in step with a RecyclerView adapter: a data observer shows the view
 * when the adapter has no items and hides it otherwise, and it runs once at setup and then on each
 * change, insert or remove.
 */
package lct.vdispatch.appBase.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class AdapterUtils {
    public static void configEmptyView(RecyclerView.Adapter adapter, final View emptyView) {
        if (emptyView == null) return;
        // The observer holds the adapter only weakly, so once the adapter is collected the
        // callback returns without touching the view.
        final WeakReference<RecyclerView.Adapter> weakAdapter = new WeakReference<RecyclerView.Adapter>(adapter);
        final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                RecyclerView.Adapter a = weakAdapter.get();
                if (a == null) return;
                if (a.getItemCount() > 0) {
                    emptyView.setVisibility(View.INVISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }
        };
        // Called directly so the view matches the current count before any change arrives; an
        // adapter that starts empty shows the view at once.
        observer.onChanged();
        adapter.registerAdapterDataObserver(observer);
    }
}

/*
 * Funnels every adapter notification (full change, insert, remove, move, and range change with or
 * without payload) into one onDataChanged hook, dropping positions and counts, so a subclass
 * reacts to any change the same way.
 */
package lct.vdispatch.appBase.ui.commonComponents;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewAdapterDataObserver extends RecyclerView.AdapterDataObserver {
  @Override
  public final void onChanged() {
    onDataChanged();
  }

  @Override
  public final void onItemRangeRemoved(int positionStart, int itemCount) {
    onDataChanged();
  }

  @Override
  public final void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
    onDataChanged();
  }

  @Override
  public final void onItemRangeInserted(int positionStart, int itemCount) {
    onDataChanged();
  }

  @Override
  public final void onItemRangeChanged(int positionStart, int itemCount) {
    onDataChanged();
  }

  @Override
  public final void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
    onDataChanged();
  }

  /**
   * Called once per notification of any kind and does nothing by default; the callbacks above are
   * final, so overriding this is the only way to respond.
   */
  public void onDataChanged() {}
}

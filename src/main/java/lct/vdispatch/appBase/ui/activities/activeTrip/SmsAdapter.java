/*
 * Lists Sms records from a live Realm collection, one message text per row, using the platform's
 * single-line list item layout. getView inflates a row only when no recycled view is offered and
 * attaches a holder that caches the text view, so reused rows skip the view lookup.
 */
package lct.vdispatch.appBase.ui.activities.activeTrip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

import lct.vdispatch.appBase.dtos.Sms;

public class SmsAdapter extends RealmBaseAdapter<Sms> {

    public SmsAdapter(OrderedRealmCollection<Sms> data) {
        super(data);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            convertView.setTag(new ItemViewHolder(convertView));
        }

        ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
        holder.bind(getItem(i));
        return convertView;
    }

    /**
     * Cached on the row through its tag so that bind can set the text without searching the view
     * again.
     */
    private static class ItemViewHolder {
        private TextView textView;

        ItemViewHolder(View view) {
            textView = view.findViewById(android.R.id.text1);
        }

        void bind(Sms sms) {
            textView.setText(sms.getMessage());
        }
    }
}

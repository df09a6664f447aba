/*
 * Shows a driver's real-time job broadcasts as a list of cards and keeps that list in step with a
 * JobRealTimeManager, which calls displayRealTimeJob and clearRealTimeJob as jobs appear and go.
 * Each row is an ItemData that caches the display values of one MessageObject. A cleared row can
 * stay in place as an empty, invisible slot, and later jobs fill the first such slot before the
 * list grows. All rows use one layout chosen from the driver's broadcast item style, so a style
 * change rebuilds every view. ItemViewHolder binds a row, colors it by job and selection state,
 * and turns OK and Cancel taps into a job selection or a clear request.
 */
package lct.vdispatch.appBase.ui.activities.master;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.plexsuss.JobManagerHelper;
import lct.vdispatch.appBase.busServices.plexsuss.JobRealTimeManager;
import lct.vdispatch.appBase.busServices.plexsuss.JobRealTimeManagers;
import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.JobObject;
import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.MessageObject;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.utils.UiHelper;
import lct.vdispatch.appBase.utils.ViewFontSettingHelper;
import lct.vdispatch.appBase.busServices.plexsuss.CarTypes;

public class RealTimeAdapter extends RecyclerView.Adapter<RealTimeAdapter.ItemViewHolder>
        implements JobRealTimeManager.JobRealTimeManagerObserver {
    /**
     * Layout styles; the value is also returned as the RecyclerView view type, so rows never mix
     * styles.
     */
    public static final int ITEM_TYPE_SHORT = 0;
    public static final int ITEM_TYPE_SHORT_AD = 1;
    public static final int ITEM_TYPE_LONG = 2;
    public static final int ITEM_TYPE_LONG_AD = 3;


    /**
     * Current style shared by every row; it starts as short and changes only in
     * updateItemTypeFromDriverSettings.
     */
    private int mItemType = ITEM_TYPE_SHORT;

    /**
     * Row slots in display order; a slot may be empty (no job) so that clearing a row in the
     * middle does not shift the others.
     */
    private final ArrayList<ItemData> mData;
    private final DriverDetails mDriver;


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Switches on mItemType rather than viewType; both are equal because getItemViewType
        // returns mItemType for every position, and an unknown value falls back to the short
        // layout.
        int layoutId;
        switch (mItemType) {
            case ITEM_TYPE_SHORT:
            default:
                layoutId = R.layout.realtime_item_short;
                break;
            case ITEM_TYPE_SHORT_AD:
                layoutId = R.layout.realtime_item_short_ad;
                break;
            case ITEM_TYPE_LONG:
                layoutId = R.layout.realtime_item_long;
                break;
            case ITEM_TYPE_LONG_AD:
                layoutId = R.layout.realtime_item_long_ad;
                break;
        }
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = inflater.inflate(layoutId, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        ItemData data = mData.get(position);
        holder.bind(data);
    }

    /**
     * Every position reports the same type, so holders with another layout are only created after
     * the style changes and notifyDataSetChanged runs.
     */
    @Override
    public int getItemViewType(int position) {
        return mItemType;
    }

    /**
     * Maps the driver's broadcast item style to a layout type, ignoring case; a null or
     * unrecognized style means short, e.g. "long_ad" becomes "LONG_AD" and so ITEM_TYPE_LONG_AD.
     * It runs from the constructor and from the fragment when the driver record changes or the
     * page becomes visible.
     */
    void updateItemTypeFromDriverSettings() {

        // A driver object that is no longer valid is not read, and the current style stays as it
        // is.
        if (!mDriver.isValid()) {
            return;
        }
        String newItemType = mDriver.getBroadcastItemStyle();
        if (newItemType == null) {
            newItemType = "SHORT";
        }
        newItemType = newItemType.toUpperCase();

        int type = ITEM_TYPE_SHORT;
        switch (newItemType) {
            case "SHORT":
            default:
                type = ITEM_TYPE_SHORT;
                break;
            case "LONG":
                type = ITEM_TYPE_LONG;
                break;
            case "SHORT_AD":
                type = ITEM_TYPE_SHORT_AD;
                break;
            case "LONG_AD":
                type = ITEM_TYPE_LONG_AD;
                break;
        }

        // Only a real change triggers a full refresh, so repeated calls with the same setting do
        // nothing; the refresh makes RecyclerView inflate the new layout for every row.
        if (type != mItemType) {
            mItemType = type;
            //有必要刷新item数据
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Copies the manager's displayed messages into slots in order, then applies the driver's
     * style; a null message becomes an empty slot because setMessage clears all fields.
     */
    RealTimeAdapter(DriverDetails driver, Iterable<MessageObject> displayingJobs) {
        mDriver = driver;
        mData = new ArrayList<>(10);
        for (MessageObject message : displayingJobs) {
            ItemData data = new ItemData();
            data.setMessage(message);
            mData.add(data);
        }
        updateItemTypeFromDriverSettings();
    }

    /**
     * Puts a job on screen: the slot already holding the same job id wins, otherwise the first
     * empty slot is reused, otherwise a new slot is appended. With slots [empty, A, B], a message
     * for B updates index 2 even though index 0 is empty, while a message for C fills index 0.
     */
    @Override
    public void displayRealTimeJob(JobRealTimeManager manager, MessageObject message) {
        String jobId = message.Job.getUniqueId();

        int index = -1;
        ItemData slot = null;

        final int size = mData.size();
        for (int i = 0; i < size; i++) {
            ItemData data = mData.get(i);
            // Only the first empty slot is remembered, but the scan goes on, since a later slot
            // may hold this same job.
            if (data.isEmpty()) {
                if (index < 0) {
                    index = i;
                    slot = data;
                }
            } else {
                if (TextUtils.equals(data.getJobId(), jobId)) {
                    index = i;
                    slot = data;
                    break;
                }
            }
        }

        if (slot != null) {
            slot.setMessage(message);
            // setMessage keeps the old selection flag, so it is reset here and a refreshed or
            // newly placed job starts unselected.
            slot.setSelected(false);
            notifyItemChanged(index);
        } else {
            ItemData data = new ItemData();
            data.setMessage(message);
            mData.add(data);
            notifyItemInserted(mData.size() - 1);
        }
    }

    /**
     * Removes the row only when it is last; anywhere else it blanks the slot so the other rows
     * keep their positions. With three rows, clearing the job at index 2 shrinks the list to two,
     * while clearing index 0 leaves an invisible empty slot there for the next displayed job. A
     * job id not in the list changes nothing.
     */
    @Override
    public void clearRealTimeJob(JobRealTimeManager manager, String jobId) {
        //目前只支持清空队尾的数据.
        int index = -1;
        ItemData data = null;

        final int size = mData.size();
        for (int i = 0; i < size; i++) {
            data = mData.get(i);
            if (TextUtils.equals(data.getJobId(), jobId)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            if (index == mData.size() - 1) {
                //删除
                mData.remove(index);
                notifyItemRemoved(index);
            } else {
                // data still refers to the matched slot because the loop stopped at the match.
                data.setMessage(null);
                notifyItemChanged(index);
            }
        }
    }

    /**
     * Holds one card's views; the to-address, notes, notes row and OK and Cancel buttons may be
     * absent in a layout and are null-checked, while the card, time and info views are used
     * without checks.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        private final ImageView mImgIcon;
        private final TextView mTvFromAddress;
        private final TextView mTvToAddress;
        private final TextView mTvTime;
        private final TextView mTvInfo;
        private final Button mBtnOk;
        private final Button mBtnCancel;
        private final TextView mTvNotes;
        private final View mLyNotes;

        /**
         * Resource color restored when a job has no InfoColor of its own, so a reused holder does
         * not keep the previous job's color.
         */
        private final int mDefaultInfoTextColor;
        private final CardView mCardView;
        private ItemData mItemData;
        private ViewFontSettingHelper mViewFontSettingHelper;

        ItemViewHolder(View itemView) {
            super(itemView);
            mDefaultInfoTextColor = ContextCompat.getColor(itemView.getContext(), R.color.job_info_text_color);
            mCardView = itemView.findViewById(R.id.cardView);
            mImgIcon = itemView.findViewById(R.id.imgIcon);
            mTvFromAddress = itemView.findViewById(R.id.tvFromAddress);
            mTvToAddress = itemView.findViewById(R.id.tvToAddress);
            mTvInfo = itemView.findViewById(R.id.tvInfo);
            mTvTime = itemView.findViewById(R.id.tvTime);
            mTvNotes = itemView.findViewById(R.id.tvNotes);
            mLyNotes = itemView.findViewById(R.id.lyNotes);
            mViewFontSettingHelper = new ViewFontSettingHelper(
                    mTvFromAddress, mTvToAddress, mTvInfo, mTvTime);
            mBtnOk = itemView.findViewById(R.id.btnOk);
            mBtnCancel = itemView.findViewById(R.id.btnCancel);

            // The click listeners reach the holder only through a weak reference, so the views'
            // listeners do not keep the holder strongly reachable.
            final WeakReference<ItemViewHolder> weakThis = new WeakReference<>(this);


            View.OnClickListener clkOk = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemViewHolder thiz = weakThis.get();
                    if (thiz != null) {
                        thiz.onClick(true);
                    }
                }
            };

            View.OnClickListener clkCancel = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ItemViewHolder thiz = weakThis.get();
                    if (thiz != null) {
                        thiz.onClick(false);
                    }
                }
            };


            if (mBtnOk != null) {
                mBtnOk.setOnClickListener(clkOk);
            }

            // Tapping anywhere on the card acts like the OK button.
            mCardView.setOnClickListener(clkOk);

            if (mBtnCancel != null) {
                mBtnCancel.setOnClickListener(clkCancel);
            }
        }

        /**
         * true selects the job, false asks the driver's manager to clear it; rows that are not
         * clickable (empty slots, or messages whose type is not "JB") ignore both.
         */
        private void onClick(boolean pickupOrCancel) {
            if (!mItemData.isClickable()) {
                return;
            }
            if (pickupOrCancel) {
                // The slot is marked selected and the card recolored before the select call, so
                // the highlight shows at once.
                mItemData.setSelected(true);
                configSelection();
                JobManagerHelper.jobSelect(mDriver, mItemData.getMessage());
            } else {
                // A job already selected here cannot be dismissed with Cancel.
                if (mItemData.isSelected()) {
                    return;
                }
                JobRealTimeManagers.get(mDriver).clearJob(mItemData.mMessage);
            }
        }

        /**
         * Selection color and visibility are applied before the empty check, so an empty slot
         * turns white and is hidden while keeping its space. Each bind also reapplies the font
         * size, which is how a font setting change takes effect after notifyDataSetChanged.
         */
        void bind(ItemData item) {
            mItemData = item;

            mViewFontSettingHelper.updateFontSize();
            mCardView.setClickable(item.isClickable());

            configSelection();
            configVisibility();
            if (item.isEmpty()) {
                return;
            }

            JobObject job = item.getJob();
            mTvFromAddress.setText(item.getFromText());
            if (mTvToAddress != null) {
                mTvToAddress.setText(item.getToText());
            }

            mTvTime.setText(item.getTime());


            // Each branch sets text, color and visibility explicitly, because a recycled holder
            // still carries the last job's values.
            if (TextUtils.isEmpty(job.Info)) {
                mTvInfo.setText(null);
                mTvInfo.setVisibility(View.GONE);
            } else {
                mTvInfo.setText(job.Info);
                if (job.InfoColor != null) {
                    mTvInfo.setTextColor(job.InfoColor.intValue());
                } else {
                    mTvInfo.setTextColor(mDefaultInfoTextColor);
                }
                mTvInfo.setVisibility(View.VISIBLE);
            }


            // loadTripIcon reports whether an icon was applied; without one the icon takes no
            // space.
            if (UiHelper.loadTripIcon(mImgIcon, job)) {
                mImgIcon.setVisibility(View.VISIBLE);
            } else {
                mImgIcon.setVisibility(View.GONE);
            }
            if (mTvNotes != null) {
                // Comments are trimmed first, so whitespace-only notes hide the notes row just as
                // missing notes do.
                String notes = job.Comments;
                if (notes != null) {
                    notes = notes.trim();
                }
                if (TextUtils.isEmpty(notes)) {
                    mTvNotes.setText(null);
                    if (mLyNotes != null) {
                        mLyNotes.setVisibility(View.GONE);
                    }
                } else {
                    // The trip_notes_fmt text, filled with the notes, is wrapped in parentheses.
                    mTvNotes.setText(String.format("(%s)", mTvNotes.getContext().getString(R.string.trip_notes_fmt, notes)));

                    if (mLyNotes != null) {
                        mLyNotes.setVisibility(View.VISIBLE);
                    }
                }
            }


            MessageObject message = item.getMessage();
            // Messages of type "JNAI" hide both buttons with INVISIBLE, which keeps their space so
            // the card layout does not shift.
            boolean isScheduled = message != null && TextUtils.equals(message.Type, "JNAI");

            if (mBtnCancel != null) {
                mBtnCancel.setVisibility(isScheduled ? View.INVISIBLE : View.VISIBLE);
            }
            if (mBtnOk != null) {
                mBtnOk.setVisibility(isScheduled ? View.INVISIBLE : View.VISIBLE);
            }

        }

        void configSelection() {
            mCardView.setCardBackgroundColor(getColor());
        }

        /**
         * Picks the card color in priority order: the job's own Color (or SelectedColor when
         * selected, falling back to 0xFFDDDDDD), then a fixed pair for jobs with an AccNo, then
         * fixed pairs for the voucher-account and credit-card car types, then the generic default.
         * An unselected job with an AccNo and no Color therefore gets the AccNo color whatever its
         * car type. An unbound holder or empty slot gets white.
         */
        private int getColor() {
            if (mItemData == null) {
                return Color.WHITE;
            }

            JobObject job = mItemData.getJob();
            if (job == null) {
                return Color.WHITE;
            }

            if (job.Color != null) {
                if (mItemData.isSelected()) {
                    if (job.SelectedColor != null) {
                        return job.SelectedColor.intValue();
                    }
                    return 0xFFDDDDDD;
                }
                return job.Color.intValue();
            }
            if (!TextUtils.isEmpty(job.AccNo)) {
                if (mItemData.isSelected()) {
                    return Color.rgb(0x43, 0xca, 0xf8);
                }
                return Color.rgb(0xcc, 0xef, 0xfb);
            }
            if (job.CarType != null) {
                switch (job.CarType) {
                    case CarTypes.VOUCHER_ACCOUNT:
                        if (mItemData.isSelected()) {
                            return Color.rgb(0xa0, 0x42, 0xff);
                        }
                        return Color.rgb(0xf6, 0xed, 0xff);
                    case CarTypes.CREDIT_CARD:
                        if (mItemData.isSelected()) {
                            return Color.rgb(0xff, 0x89, 0x51);
                        }
                        return Color.rgb(0xff, 0xee, 0xe6);
                    default:
                        break;
                }
            }
            if (mItemData.isSelected()) {
                return 0xFFDDDDDD;
            }

            return Color.WHITE;
        }

        int lighterRgb(int r0, int g0, int b0) {
            int r = (int) (r0 * 0.7f);
            int g = (int) (g0 * 0.7f);
            int b = (int) (b0 * 0.7f);
            return Color.rgb(r, g, b);
        }

        /**
         * INVISIBLE rather than GONE keeps an empty slot's height, so the rows below it do not
         * move.
         */
        void configVisibility() {
            int visibility = mItemData.isEmpty() ? View.INVISIBLE : View.VISIBLE;
            mCardView.setVisibility(visibility);
        }


    }

    /**
     * One row's state: setMessage derives and caches the job, id, clickability and display
     * strings, so binding does no further work on the message. A slot is empty exactly when it has
     * no job.
     */
    private static class ItemData {


        private MessageObject mMessage;
        private JobObject mJob;
        private String mJobId;
        private boolean mClickable;
        private String mTime;
        private String mFromText;
        private String mToText;
        private boolean mSelected;

        JobObject getJob() {
            return mJob;
        }

        MessageObject getMessage() {
            return mMessage;
        }

        /**
         * A null message, or one without a Job, clears every field including selection and turns
         * the slot empty; a message with a Job leaves the selection flag unchanged.
         */
        void setMessage(MessageObject message) {
            mMessage = message;
            if (mMessage != null) {
                mJob = mMessage.Job;
            } else {
                mJob = null;
            }
            if (mJob == null) {
                mJobId = null;
                mClickable = false;

                mTime = null;
                mFromText = null;
                mToText = null;

                mSelected = false;
            } else {
                mJobId = mJob.getUniqueId();
                // Only messages of type "JB" can be tapped.
                mClickable = TextUtils.equals(message.Type, "JB");


                // While the distance is being recalculated the time shows "..." instead of a
                // duration that may be out of date.
                if (mMessage.Job.__app_recalculating_distance) {
                    mTime = "...";
                } else {
                    mTime = UiHelper.toShortDurationString(mJob.Minutes_to_Pickup);
                }

                mFromText = mJob.ShortDesc;
                mToText = mJob.ToAddress;
                // A missing destination is shown as the literal text "Not Provided".
                if (TextUtils.isEmpty(mToText)) {
                    mToText = "Not Provided";
                }

            }

        }

        public String getTime() {
            return mTime;
        }

        public String getFromText() {
            return mFromText;
        }

        public String getToText() {
            return mToText;
        }

        String getJobId() {
            return mJobId;
        }

        boolean isSelected() {
            return mSelected && mJob != null;
        }

        void setSelected(boolean selected) {
            mSelected = selected;
        }

        boolean isClickable() {
            return mClickable && !isEmpty();
        }

        boolean isEmpty() {
            return mJob == null;
        }
    }
}

/*
 * Fills image views and formats durations for trip screens. The avatar and trip-icon loaders turn
 * a stored file name into a full company URL, leave values that already start with "http" as they
 * are, and hand the result to Glide. With no image, they clear any pending Glide load and fall
 * back to a local drawable. Each loader returns false only when it had neither an image path nor a
 * fallback drawable, which leaves the view cleared. The duration helpers use the same buckets:
 * under 60 minutes, under 24 hours, otherwise days, each rounded and never less than 1.
 */
package lct.vdispatch.appBase.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import lct.vdispatch.appBase.Configs;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.plexsuss.CarTypes;
import lct.vdispatch.appBase.busServices.plexsuss.dispatchMessages.JobObject;
import lct.vdispatch.appBase.dtos.DriverDetails;
import lct.vdispatch.appBase.dtos.Trip;

public class UiHelper {

    /**
     * Load a trip passenger's avatar
     *
     * @return true if an image or placeholder was set
     */
    public static boolean loadPassengerAvatar(ImageView view, Trip trip, int placeholder) {
        // An empty avatar string is treated the same as a missing one, so both reach the
        // placeholder branch below.
        String photoPath = null;
        if (trip != null)
            photoPath = trip.getPassengerAvatar();
        if (!TextUtils.isEmpty(photoPath)) {
            // Only bare file names get the prefix; a value that is already a full https URL passes
            // through unchanged.
            if (!photoPath.startsWith("http"))
                photoPath = Configs.URL_COMPANY + "/api/v2/psg/images/avatar?fileName=" + photoPath;
        } else {
            photoPath = null;
        }
        if (photoPath == null) {
            // Clearing stops any earlier Glide request for this view, which could otherwise finish
            // later and replace the placeholder set next.
            Glide.with(view.getContext()).clear(view);
            if (placeholder != 0) {
                view.setImageResource(placeholder);
                return true;
            }
            return false;
        }
        // The placeholder is shown while the image loads.
        Glide.with(view.getContext()).load(photoPath).placeholder(placeholder).into(view);
        return true;
    }

    /**
     * Load a trip driver's avatar
     *
     * @return true if an image or placeholder was set
     */
    public static boolean loadDriverAvatar(ImageView view, DriverDetails driver, int placeholder) {
        // Same flow as the passenger loader, except that file names resolve against the driver
        // image endpoint.
        String photoPath = null;
        if (driver != null)
            photoPath = driver.getAvatar();
        if (!TextUtils.isEmpty(photoPath)) {
            if (!photoPath.startsWith("http"))
                photoPath = Configs.URL_COMPANY + "/api/v2/drv/images/avatar?fileName=" + photoPath;
        } else {
            photoPath = null;
        }
        if (photoPath == null) {
            Glide.with(view.getContext()).clear(view);
            if (placeholder != 0) {
                view.setImageResource(placeholder);
                return true;
            }
            return false;
        }
        Glide.with(view.getContext()).load(photoPath).placeholder(placeholder).into(view);
        return true;
    }

    /**
     * Both public overloads read the car type and job-type icon from their own trip type and share
     * the private loader below.
     */
    public static boolean loadTripIcon(ImageView view, JobObject trip) {
        return loadTripIcon(view, trip.CarType, trip.JobType_Icon);
    }

    public static boolean loadTripIcon(ImageView view, Trip trip) {
        return loadTripIcon(view, trip.getCarType(), trip.getJobTypeIcon());
    }

    /**
     * The car type picks a fallback drawable, and the job-type icon, if there is one, is loaded
     * over it. With no icon, the fallback alone is shown.
     */
    private static boolean loadTripIcon(ImageView view, Integer carType, String jobTypeIcon) {
        int carTypeDefault = 0;
        // A null car type becomes 0 before the switch, and any car type not listed leaves
        // drawableId at 0, meaning there is no fallback drawable.
        if (carType != null) carTypeDefault = carType;
        int drawableId = 0;
        switch (carTypeDefault) {
            case CarTypes.HONDA:
                drawableId = R.drawable.car_type_honda_accord;
                break;
            case CarTypes.MINI_VAN:
                drawableId = R.drawable.car_type_mini_van;
                break;
            case CarTypes.SUV:
                drawableId = R.drawable.car_type_suburban_suv;
                break;
            case CarTypes.LINCOLN:
                drawableId = R.drawable.car_type_lincoln;
                break;
            case CarTypes.VOUCHER_ACCOUNT:
                drawableId = R.drawable.car_type_voucher;
                break;
            case CarTypes.CREDIT_CARD:
                drawableId = R.drawable.car_type_credit_card;
                break;
            case CarTypes.CHILD_SET:
                drawableId = R.drawable.car_type_child;
                break;
            case CarTypes.PET:
                drawableId = R.drawable.car_type_pet;
                break;
        }
        String iconPath = jobTypeIcon;
        if (!TextUtils.isEmpty(iconPath)) {
            if (!iconPath.startsWith("http"))
                iconPath = Configs.URL_COMPANY + "/api/v2/psg/images/jobType?fileName=" + iconPath;
        } else {
            iconPath = null;
        }
        // This check also catches the null set just above.
        if (TextUtils.isEmpty(iconPath)) {
            Glide.with(view.getContext()).clear(view);
            if (drawableId != 0) {
                view.setImageResource(drawableId);
                return true;
            }
            return false;
        }
        // The car-type drawable is shown while the icon loads.
        Glide.with(view.getContext()).load(iconPath).placeholder(drawableId).into(view);
        return true;
    }

    /**
     * Same rounding as TimeUtils.toDurationString in compact form: 45 gives "45M", 150 gives "3H"
     * (2.5 rounds up), and 1500 gives "1D".
     */
    public static String toShortDurationString(Double eta) {
        if (eta == null) return "";
        if (eta < 60) {
            // minutes
            int number = (int) Math.max(1, Math.round(eta));
            return number + "M";
        } else {
            // hours? days?
            double hours = eta / 60D;
            if (hours < 24) {
                int number = (int) Math.max(1, Math.round(hours));
                return number + "H";
            } else {
                int number = (int) Math.max(1, Math.round(hours / 24));
                return number + "D";
            }
        }
    }

    /**
     * Returns a compact form and a spelled-out form of the same rounded value. For example, 150
     * minutes is 2.5 hours, which rounds to 3, giving "3H" and "3 hours", while 60 gives "1H" and
     * "1 hour". A null input gives question-mark forms.
     */
    public static TimeStringData timeDataStringFromMinutes(Double eta) {
        if (eta == null) return new TimeStringData("? M", "? minutes");

        int number = 0;
        String shortString = "";
        String longString = "";

        if (eta < 60) {
            // minutes
            number = (int) Math.max(1, Math.round(eta));
            shortString = "M";
            longString = " minutes";
        } else {
            // hours? days?
            double hours = eta / 60D;
            if (hours < 24) {
                number = (int) Math.max(1, Math.round(hours));
                shortString = "H";
                longString = number > 1 ? " hours" : " hour";
            } else {
                number = (int) Math.max(1, Math.round(hours / 24));
                shortString = "D";
                longString = number > 1 ? " days" : " day";
            }
        }
        return new TimeStringData(number + shortString, number + longString);
    }


    /**
     * Pair of display strings that timeDataStringFromMinutes builds together.
     */
    public static class TimeStringData {
        public final String shortString;
        public final String longString;

        public TimeStringData(String shortString, String longString) {
            this.shortString = shortString;
            this.longString = longString;
        }
    }
}

/*
 * Builds cloud services either from a DriverDetails object or by id from the default Realm. A null
 * context falls back to the application context.
 */
package lct.vdispatch.appBase.busServices.plexsussCloud;

import android.content.Context;

import io.realm.Realm;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.dtos.DriverDetails;

public class PlexsussCloudServiceFactory {
    public static PlexsussCloudService create(Context context, long driverDetailsId) {
        Realm realm = Realm.getDefaultInstance();

        try {
            DriverDetails driverDetails = realm.where(DriverDetails.class)
                    .equalTo("id", driverDetailsId).findFirst();

            // The service is built inside the try so that the Realm object is read before
            // realm.close() invalidates it. An id with no match passes null on to the service
            // constructor.
            return create(context, driverDetails);
        }
        finally {
            realm.close();
        }
    }

    public static PlexsussCloudService create(Context context, DriverDetails driverDetails) {
        if (context == null) {
            context = App.getAppContext();
        }

        return new PlexsussCloudServiceImpl(context, driverDetails);
    }
}

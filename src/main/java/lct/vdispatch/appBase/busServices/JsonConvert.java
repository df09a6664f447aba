/*
 * Wraps one shared Gson from GsonFactory for converting to and from JSON. Both methods return null
 * instead of throwing when conversion fails, so callers must handle null.
 */
package lct.vdispatch.appBase.busServices;

import com.google.gson.Gson;

import lct.vdispatch.appBase.utils.GsonFactory;

public class JsonConvert {
    private static Gson gson = GsonFactory.create();

    public static String trySerializeObject(Object object) {
        try {
            return gson.toJson(object);
        }
        catch (Throwable e) {
            return null;
        }
    }

    public static <T> T tryDeserializeObject(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        }
        catch (Throwable e) {
            return null;
        }
    }
}

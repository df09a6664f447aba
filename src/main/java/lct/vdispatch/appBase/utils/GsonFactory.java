/*
 * Builds a new Gson with the gson-jodatime converters, so Joda time types serialize and parse.
 */
package lct.vdispatch.appBase.utils;

import com.fatboyindustrial.gsonjodatime.Converters;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonFactory {
    public static Gson create() {
        return Converters.registerAll(new GsonBuilder()).create();
    }
}

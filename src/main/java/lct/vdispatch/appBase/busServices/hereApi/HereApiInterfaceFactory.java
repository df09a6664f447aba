/*
 * Builds a new Retrofit client for the HERE routing base URL on every call, with a Gson converter
 * so replies parse into HereCalculateRouteResponseRoot.
 */
package lct.vdispatch.appBase.busServices.hereApi;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HereApiInterfaceFactory {

    public static HereApiInterface createHereApiInterface(){

        Retrofit retrofit = new Retrofit.Builder()
        .baseUrl("https://route.api.here.com/routing/7.2/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(HereApiInterface.class);
    }

}

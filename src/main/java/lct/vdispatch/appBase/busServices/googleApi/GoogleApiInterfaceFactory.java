package lct.vdispatch.appBase.busServices.googleApi;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class GoogleApiInterfaceFactory {

    public static GoogleApiInterface createGoogleApiInterface() {

        // The base URL ends with a slash so the relative path "distancematrix/json" resolves under it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://maps.googleapis.com/maps/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(GoogleApiInterface.class);
    }

}

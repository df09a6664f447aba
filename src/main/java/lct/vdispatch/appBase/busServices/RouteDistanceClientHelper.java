/*
 * Builds the exceptions that the route clients use to fail their tasks.
 */
package lct.vdispatch.appBase.busServices;

import android.text.TextUtils;

import lct.vdispatch.appBase.utils.GsonFactory;

import retrofit2.Response;

class RouteDistanceClientHelper {

    /**
     * The message starts as "HttpCode: 500". A non-null body is appended as JSON right after the
     * code; otherwise a non-empty error body is added as ", ErrorBody: ...", and reading it
     * consumes the stream. Any failure falls back to the "empty response" error.
     */
    public static Exception buildError(Response<?> webResponse) {
        try {
            String errorMsg = "HttpCode: " + webResponse.code();
            if (webResponse.body() != null) {
                errorMsg += GsonFactory.create().toJson(webResponse.body());
            } else if (webResponse.errorBody() != null) {
                String errorBody = webResponse.errorBody().string();
                if (!TextUtils.isEmpty(errorBody)) {
                    errorMsg += ", ErrorBody: " + errorBody;
                }
            }
            return new RuntimeException(errorMsg);
        } catch (Throwable t) {
            return createEmptyResponseError();
        }
    }

    public static RuntimeException createEmptyResponseError() {
        return new RuntimeException("empty response");
    }

}

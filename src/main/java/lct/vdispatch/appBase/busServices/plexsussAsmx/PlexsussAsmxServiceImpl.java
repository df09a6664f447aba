/*
 * Checks a company password by building a SOAP 1.2 envelope by hand and posting it as plain text
 * through Retrofit. The result text is cut out of the XML reply with string searches rather than
 * an XML parser. A TaskCompletionSource bridges the Retrofit callback to a Bolts Task, so
 * companyLogin returns at once and the task completes when the call finishes or fails.
 */
package lct.vdispatch.appBase.busServices.plexsussAsmx;

import android.text.TextUtils;

import bolts.Task;
import bolts.TaskCompletionSource;

import lct.vdispatch.appBase.busServices.plexsussAsmx.models.CompanyLoginResult;
import lct.vdispatch.appBase.utils.ExceptionUtils;
import lct.vdispatch.appBase.utils.GsonFactory;

import org.apache.commons.text.StringEscapeUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class PlexsussAsmxServiceImpl implements PlexsussAsmxService {

    private PlexsussAsmxServiceApi mApi;

    public PlexsussAsmxServiceImpl() {
        // The scalars converter is added before the Gson one because Retrofit uses the first
        // factory that accepts a type. That way String bodies and replies pass through raw instead
        // of being JSON-encoded.
        mApi = new Retrofit.Builder()
                .baseUrl("https://dispatch-service.example:4821/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.create()))
                .build()
                .create(PlexsussAsmxServiceApi.class);
    }

    @Override
    public Task<CompanyLoginResult> companyLogin(String companyPassword) {

        // The password is XML-escaped before insertion, so characters such as < or & cannot break
        // the envelope; for example, a<b becomes a&lt;b. It goes in as a format argument, so a %
        // inside it is not read as a format specifier.
        String xmlContent = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n" +
                "  <soap12:Body>\n" +
                "    <validateTB2 xmlns=\"http://www.vidispatch.com/DispatchService/\">\n" +
                "      <mypassw>%s</mypassw>\n" +
                "    </validateTB2>\n" +
                "  </soap12:Body>\n" +
                "</soap12:Envelope>\n", StringEscapeUtils.escapeXml10(companyPassword));

        TaskCompletionSource<CompanyLoginResult> tcs = new TaskCompletionSource<>();
        mApi.post(xmlContent).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Retrofit gives a null body for non-success HTTP statuses, which leaves json null
                // just as an empty reply does.
                String responseXml = response.body();
                String json = null;

                // Extract the result content from the SOAP response
                if (!TextUtils.isEmpty(responseXml)) {
                    final String startTag = "<validateTB2Result>";
                    final String endTag = "</validateTB2Result>";

                    int startIndex = responseXml.indexOf(startTag);
                    // The end tag is searched from the start tag onward. With the reply
                    // <validateTB2Result>X</validateTB2Result>, startIndex is 0, the 19-character
                    // start tag is skipped, and substring(19, 20) yields X.
                    int endIndex = responseXml.indexOf(endTag, startIndex);
                    // A body without the result, such as a SOAP fault, leaves json null.
                    if (startIndex >= 0 && endIndex >= 0) {
                        json = responseXml.substring(startIndex + startTag.length(), endIndex);
                    }
                }

                // The task completes with the parsed result even when json is null, so a missing
                // result does not fail the task. trySetResult also ignores a second completion
                // instead of throwing.
                tcs.trySetResult(CompanyLoginResult.parse(json));
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Transport failures fail the task. The Throwable is converted first because the
                // Bolts source stores an Exception.
                tcs.trySetError(ExceptionUtils.toException(t));
            }
        });
        // Returned before the call finishes, so callers must continue on the task to obtain the
        // result.
        return tcs.getTask();
    }
}

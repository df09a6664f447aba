/*
 * Gson model of one chat message: creation time, sender, title, text, a voice file id and flags
 * for how the message is shown. Every key is pinned with SerializedName, and several of the keys
 * are short codes that differ from the field names.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class ChatMessageData {

    @SerializedName("CreateAt")
    public DateTime CreateAt;

    @SerializedName("FromDriverNo")
    public String FromDriverNo;

    @SerializedName("Title")
    public String Title;

    @SerializedName("Text")
    public String Text;

    @SerializedName("AlwaysShowDialog")
    public Boolean AlwaysShowDialog;

    @SerializedName("ShowPN")
    public Boolean ShowPN;

    /**
     * The JSON key differs from the field name, so the field can be renamed without touching the
     * wire format, but the key itself must stay exactly as written.
     */
    @SerializedName("dns_d")
    public Boolean DoNotShowDialog;

    @SerializedName("dns_d_ibg")
    public Boolean DoNotShowDialogIfBG;

    @SerializedName("VoiceFileDataId")
    public String VoiceFileDataId;

    @SerializedName("n_s_p")
    public Boolean NeverShowPush;
}

/*
 * Credentials base for every cloud request. The service fills only access_token; the other two
 * keep what the caller set.
 */
package lct.vdispatch.appBase.busServices.plexsussCloud.models;

public class TCRequest {
    public String access_token;
    public String d_access_token;
    public String subsystem_id;
}

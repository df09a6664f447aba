/*
 * Builds the shared "Connection is not ready" failure, as a RuntimeException or as an
 * already-faulted bolts Task.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import bolts.Task;

public class TransportConnectionHelper {
  public static <T> Task<T> createConnectionNotReadyTask() {
    return Task.forError(createConnectionNotReadyException());
  }

  public static RuntimeException createConnectionNotReadyException() {
    return new RuntimeException("Connection is not ready");
  }
}

/*
 * Ensures callers that accept only Exception get one: an Exception is returned as is, and any
 * other Throwable is wrapped with its message and cause.
 */
package lct.vdispatch.appBase.utils;

public class ExceptionUtils {
    public static Exception toException(Throwable e) {
        if (e instanceof Exception) {
            return (Exception)e;
        }
        return new Exception(e.getMessage(), e);
    }
}

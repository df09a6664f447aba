/*
 * Declares a supplier that takes no argument and returns a T.
 */
package lct.vdispatch.appBase.functional;

public interface Function<T> {
    T run();
}

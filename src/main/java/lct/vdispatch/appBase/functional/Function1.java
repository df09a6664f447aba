/*
 * Declares a function that maps one value of type A to a result T.
 */
package lct.vdispatch.appBase.functional;

public interface Function1<A, T> {
    T run(A value);
}

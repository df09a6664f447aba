/*
 * Declares a callback that takes one value of type A and returns nothing.
 */
package lct.vdispatch.appBase.functional;

public interface Action1<A> {
    void run(A value);
}

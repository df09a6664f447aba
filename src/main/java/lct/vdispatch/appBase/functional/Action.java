/*
 * Declares a callback that takes no argument and returns nothing.
 */
package lct.vdispatch.appBase.functional;

public interface Action {
    void run();
}

/*
 * Supplies one value on demand; TinyIoC calls it to build registered instances.
 */
package lct.vdispatch.appBase.utils;

public interface TinyCreator<T> {
    T create();
}

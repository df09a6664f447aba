/*
 * Mutable wrapper holding one public Value, which is null when built with the no-argument
 * constructor.
 */
package lct.vdispatch.appBase.busServices.plexsuss.sr.data;

public class SRNullable<T> {

    public T Value;

    public SRNullable(T value) {
        this.Value = value;
    }

    public SRNullable() {
    }
}

/*
 * Wraps one value of any type in a public mutable field, so every holder of the same Holder sees
 * each reassignment.
 */
package de.bralevel.dashface.helper;

public class Holder<T> {
    public T value;
    public Holder(T value) {
        this.value = value;
    }
}

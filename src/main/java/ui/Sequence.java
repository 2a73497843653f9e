/*
 * Declares two methods: size returns an int and reset returns nothing.
 */
package ui;

public interface Sequence
{
    public int size();

    public void reset();
}

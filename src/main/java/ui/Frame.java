/*
 * One animation frame: its drawn parts, a millisecond delay, an offset.
 */
package ui;

final class Frame {

	protected int[] offset;
	public int delay = 40;
	public ParseState[] parts;

}

/*
 * Stand-in for the Markush screen's options. No served package does Markush
 * screening; the project only passes these options through, so the class is empty.
 */
package beldetia.sss.screen;

public class MarkushScreenOptions {
}

/*
 * Stand-in for the toolkit's command-line parser, as HitStatistics and
 * OptimizeMetrics use it. Own code written from those callers; hands on to
 * nothing.
 *
 * Flags are "-x" (short, case-sensitive) or "--long-name"; a token starting
 * with '-' followed by a digit or '.' is a value (negative number). The
 * values of a flag are the non-flag tokens after it. Finding a flag consumes
 * that occurrence and its values, so repeated finds walk through repeated
 * flags. A dynamic block runs from a flag to the next occurrence of the same
 * flag or to the end of the enclosing block; while a block is locked, flags
 * are searched only inside it. Blocks nest as a stack. Leading non-flag
 * tokens are the file names.
 */
package beldetia.util;

import java.util.ArrayList;
import java.util.HashSet;

public class CmdLine {

    private final String[] args;
    private final boolean[] used;
    private final int[] paramCounts;
    /** Locked blocks as {from, to} (to exclusive), innermost last. */
    private final ArrayList blocks = new ArrayList();
    /** Flag positions that have started a block. */
    private final HashSet blockStarts = new HashSet();

    public CmdLine(String[] args) {
        this.args = args;
        used = new boolean[args.length];
        paramCounts = new int[args.length];
    }

    public boolean isEmpty() {
        return args.length == 0;
    }

    /** Finds the next unconsumed flag that takes no value, -1 if none. */
    public int find(char shortName, String longName) throws ArgumentException {
        return find(shortName, longName, 0, 0);
    }

    /** Finds the next unconsumed flag with exactly n values, -1 if none. */
    public int find(char shortName, String longName, int n) throws ArgumentException {
        return find(shortName, longName, n, n);
    }

    /**
     * Finds the next unconsumed flag in the locked block (whole line if none)
     * and consumes it with up to max following values.
     * @return the absolute index of the flag, -1 if there is none
     * @throws ArgumentException if the flag has fewer than min values
     */
    public int find(char shortName, String longName, int min, int max)
            throws ArgumentException {
        int[] b = range();
        for (int i = b[0]; i < b[1]; ++i) {
            if (!used[i] && isFlag(i, shortName, longName)) {
                int k = 0;
                while (k < max && i + 1 + k < b[1] && !used[i + 1 + k]
                        && !isFlag(args[i + 1 + k])) {
                    ++k;
                }
                if (k < min) {
                    throw new ArgumentException("Option " + args[i] + " needs "
                            + min + " value(s)");
                }
                for (int j = i; j <= i + k; ++j) {
                    used[j] = true;
                }
                paramCounts[i] = k;
                return i;
            }
        }
        return -1;
    }

    /** Returns the number of values taken by the flag found at pos. */
    public int getParamCount(int pos) {
        return paramCounts[pos];
    }

    public String getString(int i) throws ArgumentException {
        if (i < 0 || i >= args.length) {
            throw new ArgumentException("Missing argument");
        }
        return args[i];
    }

    public int getInt(int i) throws ArgumentException {
        try {
            return Integer.parseInt(getString(i));
        } catch (NumberFormatException e) {
            throw new ArgumentException("Integer expected instead of " + args[i]);
        }
    }

    public float getFloat(int i) throws ArgumentException {
        try {
            return Float.parseFloat(getString(i));
        } catch (NumberFormatException e) {
            throw new ArgumentException("Number expected instead of " + args[i]);
        }
    }

    /** Returns the k-th token before the first flag (and consumes it), or null. */
    public String getFileName(int k) {
        for (int i = 0; i < args.length && !isFlag(args[i]); ++i) {
            if (k-- == 0) {
                used[i] = true;
                return args[i];
            }
        }
        return null;
    }

    /** Counts the occurrences of a flag in the locked block. */
    public int countFlag(char shortName, String longName) {
        int[] b = range();
        int n = 0;
        for (int i = b[0]; i < b[1]; ++i) {
            if (isFlag(i, shortName, longName)) {
                ++n;
            }
        }
        return n;
    }

    /**
     * Locks the next block of the flag inside the current block.
     * @throws ArgumentException if there is no further block
     */
    public void lockDynamicBlock(char shortName, String longName)
            throws ArgumentException {
        int[] b = range();
        for (int i = b[0]; i < b[1]; ++i) {
            if (isFlag(i, shortName, longName) && !blockStarts.contains(Integer.valueOf(i))) {
                int end = i + 1;
                while (end < b[1] && !isFlag(end, shortName, longName)) {
                    ++end;
                }
                blockStarts.add(Integer.valueOf(i));
                blocks.add(new int[] {i, end});
                return;
            }
        }
        throw new ArgumentException("Missing option -" + shortName + " (--" + longName + ")");
    }

    /**
     * Returns the value of the flag that starts the locked block (null if
     * it has none) and consumes them.
     */
    public String getParamString(char shortName, String longName) {
        int[] b = (int[]) blocks.get(blocks.size() - 1);
        int i = b[0];
        used[i] = true;
        if (i + 1 < b[1] && !isFlag(args[i + 1])) {
            used[i + 1] = true;
            paramCounts[i] = 1;
            return args[i + 1];
        }
        return null;
    }

    public void unlockDynamicBlock() {
        blocks.remove(blocks.size() - 1);
    }

    /** Returns (and consumes) the next token never consumed, or null. */
    public String getUnused() {
        for (int i = 0; i < args.length; ++i) {
            if (!used[i]) {
                used[i] = true;
                return args[i];
            }
        }
        return null;
    }

    private int[] range() {
        return blocks.isEmpty() ? new int[] {0, args.length}
                : (int[]) blocks.get(blocks.size() - 1);
    }

    private boolean isFlag(int i, char shortName, String longName) {
        return args[i].equals("-" + shortName) || args[i].equals("--" + longName);
    }

    private static boolean isFlag(String s) {
        if (s.startsWith("--")) {
            return s.length() > 2;
        }
        return s.length() > 1 && s.charAt(0) == '-'
                && !Character.isDigit(s.charAt(1)) && s.charAt(1) != '.';
    }
}

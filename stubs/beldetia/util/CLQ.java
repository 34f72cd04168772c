/*
 * Stand-in for the toolkit's command-line query helper. An option is looked up
 * by its short or long name; the lookup consumes the option token and the value
 * tokens after it (the count includes the option token). Lookups can be repeated.
 * With useProps, an option not given falls back to the default properties under
 * its property key, and a given value is stored there. The tokens no lookup
 * consumed are the input files. It hands on to nothing.
 */
package beldetia.util;

import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public class CLQ {

    /**
     * The values of a looked-up option.
     */
    public static class Parameter {

        private final String[] values;

        Parameter(String[] values) {
            this.values = values;
        }

        /** @return the first value, null if none */
        public String getString() {
            return getString(0);
        }

        /** @return the i-th value, null if none */
        public String getString(int i) {
            return i < values.length ? values[i] : null;
        }

        public double getDouble() {
            return getDouble(0);
        }

        /** @return the i-th number of the values, ':' also separating numbers within a value */
        public double getDouble(int i) {
            ArrayList numbers = new ArrayList();
            for (int k = 0; k < values.length; k++) {
                StringTokenizer st = new StringTokenizer(values[k], ":");
                while (st.hasMoreTokens()) {
                    numbers.add(st.nextToken());
                }
            }
            if (i >= numbers.size()) {
                throw new NumberFormatException("missing number " + (i + 1));
            }
            return Double.parseDouble((String) numbers.get(i));
        }

        public int getInt() {
            return Integer.parseInt(getString());
        }
    }

    private final String[] args;
    private final boolean[] used;
    private final Properties defaults;

    /**
     * @param args the command-line arguments
     * @param defaults default values by property key, may be null
     */
    public CLQ(String[] args, Properties defaults) {
        this.args = args;
        this.used = new boolean[args.length];
        this.defaults = defaults;
    }

    /**
     * Looks up an option.
     *
     * @param shortName e.g. "-c"
     * @param longName e.g. "--config"
     * @param propKey key of the option in the default properties
     * @param n number of tokens: the option and its values
     * @param required if true, a Parameter (with null value) is returned even if the option is not given
     * @param useProps fall back to and store into the default properties
     * @return the parameter, null if not given and not required
     * @throws ArgumentException if the option lacks its values
     */
    public Parameter lookup(String shortName, String longName, String propKey, int n,
            boolean required, boolean useProps) throws ArgumentException {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals(shortName) || args[i].equals(longName)) {
                if (i + n > args.length) {
                    throw new ArgumentException("Missing value for " + args[i]);
                }
                String[] values = new String[n - 1];
                for (int k = 0; k < n; k++) {
                    used[i + k] = true;
                    if (k > 0) {
                        values[k - 1] = args[i + k];
                    }
                }
                if (useProps && defaults != null && n > 1 && propKey.length() > 0) {
                    defaults.setProperty(propKey, values[0]);
                }
                return new Parameter(values);
            }
        }
        String value = useProps && defaults != null && propKey.length() > 0
                ? defaults.getProperty(propKey) : null;
        if (value != null) {
            return new Parameter(new String[] {value});
        }
        return required ? new Parameter(new String[0]) : null;
    }

    /**
     * @return the first argument no lookup consumed, null if all are used
     */
    public String notUsed() {
        String[] rest = getNotUsed();
        return rest.length > 0 ? rest[0] : null;
    }

    /**
     * @return the arguments no lookup consumed (the input files), in order
     */
    public String[] getNotUsed() {
        ArrayList rest = new ArrayList();
        for (int i = 0; i < args.length; i++) {
            if (!used[i]) {
                rest.add(args[i]);
            }
        }
        return (String[]) rest.toArray(new String[rest.size()]);
    }
}

package beldetia.descriptors;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.BitSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a parameter string into a metric and Tversky weights, then picks the matching binary
 * calculator. An instance lives only inside create.
 */
public class SimilarityCalculatorFactory {
    /**
     * Enumerates the representation types supported by SimilarityCalculator implementations.
     * INTEGER_ARRAY_BIT_REPR means plain binary (0 or 1) values given as an integer (int) array
     * where the bits are packed into an int.
     */
    public enum Representation {
        SCALAR, INTEGER_ARRAY, INTEGER_ARRAY_BIT_REPR, FLOAT_ARRAY, ALIGNMENT;
    };

    /**
     * Never changed in this class, so create selects the calculator by metric alone.
     */
    private Representation rep = Representation.INTEGER_ARRAY_BIT_REPR;

    /** Separates name/value pairs (or values) in parameter string */
    public static String SEPARATOR = ";";

    /** Separates the name and the value in a name/value pair */
    private static String betweenNameAndValue = "=";

    private MetricsType mt; // set from the parsed param string
    private float tverskyWeightForQuery = 1F;
    private float tverskyWeightForTarget = 1F;

    /**
     * Bit 0 marks the metric, bit 1 the query weight and bit 2 the target weight. A second
     * definition of any of them throws ParseException.
     */
    private BitSet wasAlreadySettedInParamString;

    private float threshold = -1F;

    private static boolean isThere(String s, String isin) {
        Pattern pattern;
        pattern = Pattern.compile(isin);
        Matcher matcher;
        matcher = pattern.matcher(s);
        return matcher.find();

    }

    /**
     * Enum.valueOf throws IllegalArgumentException, not ParseException, for an unknown name. The
     * preset weights overwrite any weight parsed earlier. For DICE, SUBSTRUCTURE and
     * SUPERSTRUCTURE, a weight given before the metric is lost and one given after it wins.
     */
    private void setMetricsType(String s) throws ParseException {
        if (wasAlreadySettedInParamString.get(0)) {
            throw new ParseException("Metric name was already defined.", 0);
        }
        mt = MetricsType.valueOf(s);
        //substructure and superstructure variants of the Tversky metrics
        if (mt == MetricsType.SUBSTRUCTURE) {
            tverskyWeightForQuery = 1f;
            tverskyWeightForTarget = 0f;
        } else if (mt == MetricsType.SUPERSTRUCTURE) {
            tverskyWeightForQuery = 0f;
            tverskyWeightForTarget = 1f;

        } else if (mt == MetricsType.DICE) {
            tverskyWeightForQuery = .5f;
            tverskyWeightForTarget = .5f;
        }
        // Comes after the weight presets, so DEFAULT leaves the weights untouched and then acts as
        // TANIMOTO.
        if (mt == MetricsType.DEFAULT) {
            mt = MetricsType.TANIMOTO;
        }
        wasAlreadySettedInParamString.set(0, true);
    }

    /** Constructor to parse the param string */
    private SimilarityCalculatorFactory(String s) throws ParseException {
        String[] tokens;
        // split drops trailing empty tokens, so "Tanimoto;" yields a single token.
        tokens = s.split(SEPARATOR);
        int countfound = 0;
        wasAlreadySettedInParamString = new BitSet();
        for (int i = 0; i < tokens.length; i++) {
            if (isThere(tokens[i], betweenNameAndValue)) {
                countfound++;
            }
        }
        // Either every token is a name/value pair or none is.
        if (countfound > 0 && countfound < tokens.length) {
            throw new ParseException("Do not mix the short hand notation with the normal parameter style.", 0);
        }
        // short hand notation: metric name optionally followed by the Tversky weights
        if (countfound == 0) {
            setMetricsType(tokens[0].trim().toUpperCase());
            // Extra tokens after a non-Tversky metric name are ignored. For Tversky a missing
            // weight keeps its default of 1, so "Tversky; 0.2" gives a query weight of 0.2 and a
            // target weight of 1.
            if (mt == MetricsType.TVERSKY) {
                if (tokens.length > 1) {
                    tverskyWeightForQuery = parse(tokens[1]);
                }
                if (tokens.length > 2) {
                    tverskyWeightForTarget = parse(tokens[2]);
                }
            }
        } else {

            for (int i = 0; i < tokens.length; i++) {
                String[] nameAndValue;
                nameAndValue = tokens[i].split(betweenNameAndValue);
                String name;
                name = nameAndValue[0].trim();
                String val;
                val = nameAndValue[1].trim();
                // Names match case-insensitively, and unknown names are skipped without error.
                if (name.equalsIgnoreCase("Metrics")) {
                    setMetricsType(val.toUpperCase());
                } else if (name.equalsIgnoreCase("tverskyWeightForQuery")) {
                    if (wasAlreadySettedInParamString.get(1)) {
                        throw new ParseException("tverskyWeightForQuery was already defined.", 0);
                    }
                    wasAlreadySettedInParamString.set(1, true);
                    tverskyWeightForQuery = parse(val);

                } else if (name.equalsIgnoreCase("tverskyWeightForTarget")) {
                    if (wasAlreadySettedInParamString.get(2)) {
                        throw new ParseException("tverskyWeightForTarget was already defined.", 0);
                    }
                    wasAlreadySettedInParamString.set(2, true);
                    tverskyWeightForTarget = parse(val);
                }
            }
            // Only the pair notation can get here without a metric, since the shorthand always
            // sets one or throws.
            if (mt == null) {
                throw new ParseException("Metric name is missing.", 0);
            }
        }
    }

    public static SimilarityCalculator<int[]> create(String params) throws ParseException {
        // -1 for both bounds makes each query use its full length.
        return create(params, -1, -1);
    }

    /**
     * Creates a SimilarityCalculator instance.
     * It parses the param string.
     * The string is a shorthand notation, where name-value pairs are separated by SEPARATOR
     * (an example: "Metrics=EUCLIDEAN; tverskyWeightForQuery=0.2; tverskyWeightForTarget=0.8").
     * One might use the alternative, "single notation", when values are grouped in a certain
     * order (as shown in the next example): "Tversky; 0.2; 0.8") 
     *
     * <p>Parameters:</p>
     *
     * <p>
     * Metrics is used to define the metrics. See the
     * MetricsType Enum for valid metrics types.
     * </p>
     * <p>Metrics: The actually supported metrics might change, now the following are known: </p>
     *
     * <p><b>Euclidean:</b> Returns the Euclidean distance. The dissimilarity value can freely range in the [0, maximum_distance] interval. If used in general virtual screening, <b>this metrics should be used with parametrized metrics providing threshold values.</b> The getSimilarity() method throws UnsupportedOperationException since the Euclidean metric is not similarity measure by its nature. If you need similarity measures see Normalized Euclidean below. </p>
     * <p><b>Normalized Euclidean:</b> This metrics normalizes the Euclidean distance by the sum of the square roots of the bit counts of the two fingerprints: d_norm = d / (sqrt(NA) + sqrt(NB)). The similarity value ranges between 0 ... 1. 1 (maximal similarity): The two fingerprints a and b are identical (d=0).</p>
     * <p><b>Tanimoto:</b> Returns the Tanimoto similarity value between 0 and 1.</p>
     * <p><b>Tversky:</b> Returns Tversky similarity value between 0 and 1 whose behavior determined by the alpha and beta parameters.</p>
     * <p><b>DICE,SUBSTRUCTURE, SUPERSTRUCTURE:</b>these are special cases of the Tversky metrics. Here alpha and beta needn't to be set explicitly according to the below table.</p>
     *
     * <table border="0" style="border-collapse:collapse;" cellpadding="2">
     * <caption>Alpha and beta values</caption>
     * <tr><td><b>Metrics</b></td>              <td><b>Alpha</b></td>   <td><b>Beta</b></td>   </tr>
     * <tr><td>SUBSTRUCTURE:    </td>        <td>1.0 </td>       <td>0.0</td>  </tr>
     * <tr><td>SUPERSTRUCTURE:      </td>    <td>0.0 </td>       <td>1.0</td>  </tr>
     * <tr><td>DICE:    </td>                <td>0.5 </td>       <td>0.5</td>  </tr>
     * </table>
     *
     * @param params the params of the similarity calculation
     * @param from start index of the active region for which the similarity is calculated. Set to -1 if you do not want to set boundary values.
     * @param to end index (exclusive) of the active region for which the similarity is calculated. Set to -1 if you do not want to set boundary values.
     *
     * @return the SimilarityCalculator
     * @throws ParseException
     */
    public static SimilarityCalculator<int[]> create(String params, int from, int to) throws ParseException {
        // the object the method returns can be any inherited instance
        SimilarityCalculatorFactory f = new SimilarityCalculatorFactory(params);
        // choose the proper instance regarding the set of the parameters
        if (f.mt == MetricsType.EUCLIDEAN && f.rep == Representation.INTEGER_ARRAY_BIT_REPR) {
            return new SimilarityCalculators.BinaryEuclidean(from, to);
        } else if (f.mt == MetricsType.TANIMOTO && f.rep == Representation.INTEGER_ARRAY_BIT_REPR) {
            return new SimilarityCalculators.BinaryTanimoto(from, to);
        } else if ((f.mt == MetricsType.TVERSKY || f.mt == MetricsType.DICE || f.mt == MetricsType.SUBSTRUCTURE || f.mt == MetricsType.SUPERSTRUCTURE)
                && f.rep == Representation.INTEGER_ARRAY_BIT_REPR) {
            return new SimilarityCalculators.BinaryTversky(f.tverskyWeightForQuery, f.tverskyWeightForTarget, from, to);
        } else if (f.mt == MetricsType.NORMALIZED_EUCLIDEAN && f.rep == Representation.INTEGER_ARRAY_BIT_REPR) {
            return new SimilarityCalculators.BinaryNormalizedEuclidean(from, to);
        } else {
            // Reached only for a parsed metric that none of the branches above handles.
            throw new UnsupportedOperationException("[BUG] If the param string is parsed the correct SimilarityCalculator object is returned. if do not ParseException is thrown. This point must not be reached at all. Sorry.");
        }
    }

    /**
     * NumberFormat.parse reads the longest valid prefix and ignores the rest, so "0.2x" yields
     * 0.2. An input with no leading number throws ParseException.
     */
    public static float parse(final String s) throws ParseException {
        final NumberFormat nf = getNumberFormat();
        return (float) nf.parse(s.trim()).doubleValue();
    }

    public static NumberFormat getNumberFormat() {
        // The US locale keeps '.' as the decimal separator whatever the default locale is. With
        // grouping off, "1,5" parses as 1.
        final NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(30);
        nf.setGroupingUsed(false);
        return nf;
    }

}

package beldetia.pharmacophore;

import java.util.Arrays;
import java.util.Collection;

/**
 * Manages a set of pharmacophore symbols.
 */
public class PSymbols {
    private String[] symbols;

    /**
     * Creates an instance from an array of symbols.
     *
     * @note The symbols are sorted increasingly
     * so bit #0 will correspond to the first element
     * in the array, bit #1 to the
     * second, etc., after sorting.
     *
     * @param psymbols array of symbols.
     */
    public PSymbols(String[] psymbols) {
        symbols = new String[psymbols.length];
        System.arraycopy(psymbols,0,symbols,0,psymbols.length);
        Arrays.sort(symbols);
    }

    /**
     * Creates an instance from a <code>Collection</code> of symbols.
     *
     * @note The symbols are sorted increasingly
     * so bit #0 will correspond to the first element
     * in the <code>Collection</code>, bit #1 to the
     * second, etc., after sorting.
     *
     * @param psymbols collection of symbols.
     */
    public PSymbols(Collection psymbols) {
        symbols = new String[psymbols.size()];
        psymbols.toArray(symbols);
        Arrays.sort(symbols);
    }

    /**
     * Gets the number of symbols.
     * @return the number of symbols.
     */
    public int getSymbolCount() {
        return symbols.length;
    }

    /**
     * Gets the given symbol.
     * @param i index of symbol.
     * @return the given symbol.
     */
    public String getSymbol(int i) {
        if(i<0 || i>=symbols.length)
            throw new IllegalArgumentException(
                "Symbol index is out-of-range: " + i + " is not in [0,"+symbols.length+"].");
        return symbols[i];
    }

    /**
     * Gets the index of a given symbol.
     * @param symbol pharmacophore symbol.
     * @return index of symbol.
     */
    public int getIndex(String symbol) {
        for(int i=0;i<symbols.length;++i) {
            if(symbols[i].equals(symbol)) return i;
        }
        throw new IllegalArgumentException("Symbol is not found: "+symbol);
    }

}

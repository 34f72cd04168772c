package beldetia.util.expression.function;

import org.nfunk.jep.ParseException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import java.util.Stack;

/**
 * Does a substructure search on the given molecule, or returns the mapped
 * atom index for a query map number.
 */
public class Search extends SearchFunction {

    /**
     * The first pop is the last argument. A single number is a query map lookup, a single molecule
     * is searched in the input molecule, and with two arguments the query is the second and the
     * target the first.
     */
    public void run(Stack s) throws ParseException {

        // 1st parameter: the query or the query map

        if (curNumberOfParameters > 0 && curNumberOfParameters <= 2) {
            Object p = s.pop();

            if (p instanceof Number) {
                //-- a query map number
                if (curNumberOfParameters != 1) {
                    throw new ParseException("illegal number of parameters: " +
                                             curNumberOfParameters);
                }

                int m = ( (Number) p).intValue();
                // Resolves the query map number through the searcher's map, which reflects the
                // most recent search.
                int result = getSearchMap().map(m);

                s.push(new Integer(result));
            } else if (p instanceof Molecule) {
                //-- the query molecule
                Molecule query = (Molecule) p;

                Molecule target = null;
                if (curNumberOfParameters == 2) {
                    //-- an explicit target if present

                    p = s.pop();
                    if (!(p instanceof Molecule)) {
                        throw new ParseException("illegal parameter type: " +
                                                 p + " - " + p.getClass());
                    }
                    target = (Molecule) p;
                } else {
                    //-- by default the input molecule is the target
                    target = getInputMolecule();
                }

                try {
                    //-- do the search
                    int[] hit = findFirst(target, query);
                    // Only the existence of a first hit matters here; the hit itself is discarded.
                    s.push( (hit != null) ? TRUE : FALSE);
                } catch (SearchException e) {
                    // The SearchException is kept as the cause.
                    throw (ParseException) new ParseException(e.getMessage()).initCause(e);
                }
            } else {
                throw new ParseException("illegal parameter type: " + p + " - " +
                                         p.getClass());
            }
        } else {
            throw new ParseException("illegal number of parameters: " +
                                     curNumberOfParameters);
        }
    }
}

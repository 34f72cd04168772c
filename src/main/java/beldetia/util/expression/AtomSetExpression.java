package beldetia.util.expression;

import org.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * Atom expression which evaluates its condition for every atom of the input
 * molecule and returns the indexes of the matching atoms as a
 * <code>BitSet</code>.
 *
 * @see ChemExpression
 */
public class AtomSetExpression extends AtomExpression {

    public AtomSetExpression() {
    }

    public AtomSetExpression(StaticContext sctx) {
        super(sctx);
    }

    public String getResultType() {
        return "BitSet";
    }

    /**
     * Evaluates the pre-compiled matching object.
     *
     * @return the atom set
     * @exception ParseException
     */
    public Object evaluate() throws ParseException {
        initEvaluation();
        searcherJEP.setDynamicContext(dynamicContext);
        searcherJEP.evaluate_boolean();

        if (dynamicContext == null)
            throw new ParseException("no dynamic context given");
        Molecule mol = dynamicContext.getInputMolecule();
        if (mol == null)
            throw new ParseException("no input molecule given");
        selectorJEP.setDynamicContext(dynamicContext);
        int n = mol.getAtomCount();
        BitSet atomset = new BitSet(n);
        for (int i = 0; i < n; ++i) {
            dynamicContext.setAtomIndex(i);
            if (selectorJEP.evaluate_boolean())
                atomset.set(i);
        }
        return atomset;
    }

    /**
     * Evaluates the pre-compiled matching object, and returns a boolean value.
     *
     * @return true if the result is not zero-length
     * @exception ParseException
     */
    public boolean evaluate_boolean() throws ParseException {
        BitSet atomset = (BitSet) evaluate();
        return atomset.length() > 0;
    }

}

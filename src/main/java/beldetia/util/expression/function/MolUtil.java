/*
 * Pushes a molecule's atom count or bond count as an Integer. The argument is the input molecule
 * unless a Molecule argument is given, and a type string is required.
 */
package beldetia.util.expression.function;

import org.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Stack;

/**
 * Returns various molecule informations.
 * Supported informations are:
 * <ul>
 * <li> <code>atomcount</code></li>
 * <li> <code>bondcount</code></li>
 * </ul>
 */
public class MolUtil extends ChemFunction {

  public static final String ATOMCOUNT = "atomcount";
  public static final String BONDCOUNT = "bondcount";

	public MolUtil() {
		super(-1);
	}
	
  public void run(Stack s) throws ParseException {
		String type = null;
    Molecule imol = getInputMolecule();

		// Arguments come off in reverse, so if several strings or molecules are passed, the one
		// written first is assigned last and wins.
		for (int i = 0; i < curNumberOfParameters; ++i) {
			Object p = s.pop();
			if (p instanceof Molecule) {
				imol = (Molecule)p;
			} else if (p instanceof String) {
				type = (String)p;
			} else {
				throw new ParseException("invalid plugin parameter type: "+p+" - "+p.getClass());
			}
		}

		if (type == null) {
			throw new ParseException("no data type given");
		}

		s.push(getMolResult(type, imol));
	}

  public Object getMolResult(String type, Molecule imol) throws ParseException {
		// The type is compared case-sensitively, so "AtomCount" fails with "invalid data type".
		if (type.equals(ATOMCOUNT)) {
			return new Integer(imol.getAtomCount());
    } else if (type.equals(BONDCOUNT)) {
			return new Integer(imol.getBondCount());
		} else {
			throw new ParseException("invalid data type: "+type);
		}
	}


}

/*
 * Runs a substructure-search function whose behaviour depends on the type of the last argument. A
 * number queries the search map from SearchFunction: one argument checks that map number, two
 * check the first argument against the second, and more check the first argument against an array
 * of the rest. A molecule is used as a query for findAll against either a second molecule argument
 * or the input molecule. Any other type, or a SearchException, ends in a ParseException.
 */
package beldetia.util.expression.function;

import org.nfunk.jep.ParseException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import java.util.Stack;

/**
 * Does a full substructure search on the given molecule.
 * Extracts all mapped atoms to the search map.
 */
public class FullSearch extends SearchFunction {

	public void run(Stack s) throws ParseException {
	
		if (curNumberOfParameters <= 0) {
			throw new ParseException("illegal number of parameters: "+curNumberOfParameters);
		}
		
		Object p = s.pop();
		
		if (p instanceof Number) {
			boolean result = false;
			switch (curNumberOfParameters) {
			case 1:
				int m = ((Number)p).intValue();	
				result = getSearchMap().contains(m);				
				break;
			case 2:
				int index = ((Number)p).intValue();
				p = s.pop();
				if (! (p instanceof Number)) {
					throw new ParseException("Number required instead of: "+p+p.getClass());
				}
				
				m = ((Number)p).intValue();
				result = getSearchMap().contains(m, index);
				break;
			default:
				int[] map = new int[curNumberOfParameters-1];
				// Fills the array from its end while popping; for f(m, a, b, c) there are 4
				// parameters, so map[2]=c, map[1]=b and map[0]=a, and the final pop leaves m in p.
				for (int i = curNumberOfParameters-2; ; --i) {
					map[i] = ((Number)p).intValue();
					p = s.pop();
					if (! (p instanceof Number)) {
						throw new ParseException("Number required instead of: "+p+p.getClass());
					}
					if (i <= 0) {
						break;
					}
				}
				
				m = ((Number)p).intValue();
				result = getSearchMap().contains(m, map);
			}
			
			s.push(result ? TRUE : FALSE);
			
		} else if (p instanceof Molecule) {
			Molecule query = (Molecule)p;

			Molecule target = null;
			// With two arguments the first is the target; for any other count the input molecule
			// is searched.
			if (curNumberOfParameters == 2) {
				p = s.pop();
				if (! (p instanceof Molecule)) {
					throw new ParseException("illegal parameter type: "+ p+ " - "+p.getClass());
				}
				target = (Molecule)p;
			} else {
				target = getInputMolecule();
			}

			try {
				findAll(target, query);
			} catch (SearchException e) {
				throw new ParseException(e.getMessage());
			}
			
			// TRUE is pushed whenever findAll returns without an exception.
			s.push(TRUE);
		} else {
			throw new ParseException("illegal parameter type: "+ p+ " - "+p.getClass());
		}
		
	}
	
}

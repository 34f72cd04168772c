/*
 * Provides a one-argument expression function that pushes the atom index stored for a map number.
 * Entries live in a fixed table of 1024, are filled by set and are reset to -1 by clear.
 */
package beldetia.util.expression.function;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

import java.util.Arrays;
import java.util.Stack;

/**
 * Returns the atom index mapped to the given map number.
 */
public class ProductMap extends PostfixMathCommand {
	
	private static final int MAXMAPS = 1024;
	private int[] map2atom = new int[MAXMAPS];
	
	public ProductMap() {
		numberOfParameters = 1;
    curNumberOfParameters = 1;
    
    clear();		
	}
	
	
	public void clear() {
  	// -1 marks an unmapped number, so looking up a map number that was never set pushes -1.
  	Arrays.fill(map2atom, -1);
  }
  
 
	public void set(int m, int a) {
		map2atom[m] = a;
	}
  
  
	public void run(Stack s) throws  ParseException {
		Object p = s.pop();
		if (!(p instanceof Number)) { 
			throw new ParseException("Parameter is not a number: "+p);
		}
		int m = ((Number)p).intValue();
		
		// m must lie between 0 and 1023; any other value throws ArrayIndexOutOfBoundsException.
		int result = map2atom[m];
		s.push(new Integer(result));
	}

}

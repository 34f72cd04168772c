/*
 * Provides a two-argument expression function that reads one bit of a BitSet. It takes the index
 * and then the set off the evaluator stack and pushes ChemFunction.TRUE or ChemFunction.FALSE.
 */
package beldetia.util.expression.function;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

import java.util.BitSet;
import java.util.Stack;

/**
 * Provides wrapper functions for BitSet-s.
 */
public class BitSetUtil extends PostfixMathCommand {
	public BitSetUtil() {		
		// A count of -1 lets the parser accept any number of arguments, so the real check happens
		// in run, which rejects any count other than two.
		numberOfParameters=-1;
		curNumberOfParameters=-1;
	}



	public void run(Stack s) throws  ParseException {
		if (curNumberOfParameters != 2) {
			throw new ParseException("illegal number of parameters: "+curNumberOfParameters);
		}
		
	
		// The last argument sits on top of the stack, so the index comes off before the BitSet;
		// for f(bits, 3), 3 is popped first.
		Object p = s.pop();
		if (! (p instanceof Number)) throw new ParseException("illegal parameter type: "+ p+ " - "+p.getClass()+" - Number expected");
		// intValue truncates, so 3.7 reads bit 3.
		int index = ((Number)p).intValue();

		
		p = s.pop();
		if(! (p instanceof BitSet)) throw new ParseException("illegal parameter type: "+ p+ " - "+p.getClass()+" - BitSet expected");
		BitSet bitset = (BitSet) p;
		
		boolean result = contains(bitset, index);
		
		s.push(result?ChemFunction.TRUE:ChemFunction.FALSE);
	}
	
	
	
	public boolean contains(BitSet bitset, int index) {
		return bitset.get(index);
	}
	
}

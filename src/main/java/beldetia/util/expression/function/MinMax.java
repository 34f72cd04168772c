/*
 * Finds the minimum or maximum of any number of arguments, each a Number or a double[], int[] or
 * long[] array. Every value is multiplied by `sign` and the largest product is kept. Multiplying
 * back restores the value, so sign -1 gives the minimum: with 3 and 5, the products are -3 and -5,
 * -3 wins, and 3 is pushed.
 */
package beldetia.util.expression.function;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;

import java.util.Stack;

/**
 * Returns the minimum or maximum value. 
 */
public class MinMax extends PostfixMathCommand {
	
	private double sign = 0.0;
	
	public MinMax(double sign) {
		this.sign = sign;		
		// -1 lets the function take any number of arguments.
		numberOfParameters=-1;
		curNumberOfParameters=-1;
	}
	
	
  
  public void run(Stack s) throws  ParseException {
  	double res = Double.NaN;
  	
		double x;
		for (int k = 0; k < curNumberOfParameters; ++k) {
			Object p = s.pop();
			if (p instanceof Number) {
				x  = ((Number)p).doubleValue() * sign;
				// Written as !(res > x) because any comparison with the NaN start value is false,
				// so the first value always replaces it; if there are no numbers, NaN is pushed.
				if (! (res > x)) {
					res = x;
				}
			} else if (p instanceof double[]) {
				double[] a = (double[])p;
				for (int i = 0; i < a.length; ++i) {
					x = a[i] * sign;
					if (! (res > x)) {
						res = x;
					}
				}
			} else if (p instanceof int[]) {
				int[] a = (int[])p;
				for (int i = 0; i < a.length; ++i) {
					x = a[i] * sign;
					if (! (res > x)) {
						res = x;
					}
				}
			} else if (p instanceof long[]) {
				long[] a = (long[])p;
				for (int i = 0; i < a.length; ++i) {
					x = a[i] * sign;
					if (! (res > x)) {
						res = x;
					}
				}
			}
		}

		res *= sign;
		s.push(new Double(res));			
	}
  
}

package beldetia.util.expression.function;

/**
 * Returns the minimum value. 
 */
public class Min extends MinMax {

	public Min() {
		super(-1.0);
	}

}

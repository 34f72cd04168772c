package beldetia.util.expression.function;

/**
 * Returns the maximum value. 
 */
public class Max extends MinMax {

	public Max() {
		super(1.0);
	}

}

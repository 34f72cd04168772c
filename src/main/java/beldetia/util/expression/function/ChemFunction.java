/*
 * Base class for chemistry expression functions. It stores a fixed argument count, an optional
 * StaticContext and the input molecule given by callers, and defines the Double values used to
 * push boolean results.
 */
package beldetia.util.expression.function;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;
import beldetia.struc.Molecule;
import beldetia.util.expression.StaticContext;

import java.util.Properties;

/**
 * Chem expression functions should extend this class.
 */
public class ChemFunction extends PostfixMathCommand {

	/**
	 * Results are pushed as 1.0 for true and 0.0 for false, so they stay numeric on the evaluator
	 * stack.
	 */
	public static final Double TRUE = 1.0, FALSE = 0.0;

	private StaticContext staticContext = null;
	private Molecule mol = null;
	
  /**
   * Sets both the declared and the current argument counts; -1 means any number, as
   * MajorMsFunction passes.
   */
  ChemFunction(int numberOfParameters) {
    this.numberOfParameters = numberOfParameters;
    curNumberOfParameters = numberOfParameters;
  }
	 
  /**
   * Does nothing here; subclasses read their own keys, as MajorMsFunction reads pH.
   */
  public void setParameters(Properties params) throws ParseException {
  }
  
  
  public void setStaticContext(StaticContext staticContext) {
  	this.staticContext = staticContext;
  }
  
  public void setInputMolecule(Molecule mol) {
  	this.mol = mol;
  }
  
  
  /**
   * Without a static context, both queries answer false.
   */
  public boolean isVerbose() {
  	return (staticContext != null) ? staticContext.isVerbose() : false;
  }

  public boolean isConstant(Object o) {
  	return (staticContext != null) ? staticContext.isConstant(o) : false;
  }
  
  public Molecule getInputMolecule() {
  	return mol;
  }


}

package beldetia.util.expression;

import beldetia.marvin.plugin.CalculatorPlugin;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommandI;
import beldetia.struc.Molecule;
import beldetia.util.SearchAttributes;
import beldetia.util.expression.function.MajorMsFunction;
import beldetia.util.expression.function.Plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Contains all constants and function objects that are available for
 * all expressions parsed by one <code>ExpressionParser</code>.
 */
public class StaticContext {
	/**
	 * Compares plugin names using their length only,
	 * so that longer plugin names are sorted first.
	 */
	static class PluginNameSorter implements Comparator {

		/**
		 * Compares the length of the given strings. It returns
		 * a negative value if the 1st argument is longer than the 2nd one.
		 *
		 * @param o1 1st string
		 * @param o2 2nd string
		 * @return negative value if o2.length() &lt; o1.length()
		 */
		public int compare(Object o1, Object o2) {
			return ((String)o2).length() - ((String)o1).length();
		}
	}

	private PluginNameSorter pluginNameSorter = new PluginNameSorter();
	private String[] sortedPluginNames = null;

	private HashSet pluginNames = new HashSet();
	private HashSet constantNames = new HashSet();

	private HashSet constants = new HashSet();
	private Hashtable variables = new Hashtable();
	private Hashtable functions = new Hashtable();

	private SearchAttributes attributes = null;

	private Plugin pl = null;

	private boolean verbose;

/**
 * Constructs a static context.
 */
	public StaticContext() {
			pl = new Plugin();
			addFunction("PLUGIN", pl);
	}

	// Setters

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}


	// Getters

	public boolean isVerbose() {
		return verbose;
	}

	public Object getVariable(String id) {
		return variables.get(id);
	}


	protected Hashtable getVariables() {
		return variables;
	}


	protected Hashtable getFunctions() {
		return functions;
	}




	public void addFunction(String name, PostfixMathCommandI function) {
			functions.put(name, function);
	}




	protected void addPlugin(String name, CalculatorPlugin plugin) {
			variables.put(name, plugin);
			pluginNames.add(name);
			sortedPluginNames = null;
}

/**
 * Adds a name - constant pair. The constant is also
 * added to the safe list.
 *
 * @param name name of the constant
 * @param constant value of the constant
 */
	protected void addConstant(String name, Object constant) {
			variables.put(name, constant);
			constantNames.add(name);
			constants.add(constant);
	}


/**
 * Indicates whether the specified object is a safe constant.
 *
 * @param o the object
 * @return whether the object is a safe constant
 */
	public boolean isConstant(Object o) {
		return constants.contains(o);
	}


/**
 * Indicates whether the specified constant name is available in this static
 * context.
 *
 * @param name the name of the constant
 * @return true if there is a constant in this static context with the
 *				specified name
 */
	protected boolean isConstantName(String name) {
			return constantNames.contains(name);
	}


/**
 * Returns the list of the names of functions that affect the result
 * of <code>MAJORMS</code> calculation.
 *
 * @return an array of function names
 */
	protected String[] getMajorMsFunctionNames() {
		ArrayList list = new ArrayList();

		for (Enumeration keys = functions.keys(); keys.hasMoreElements(); ) {
			String key = (String)keys.nextElement();
			if (functions.get(key) instanceof MajorMsFunction) {
				list.add(key);
			}
		}

		String[] names = new String[list.size()];
		list.toArray(names);
		return names;
	}




	protected boolean isPluginName(String name) {
			return pluginNames.contains(name);
	}


	protected String[] getSortedPluginNames() {
			if (sortedPluginNames == null) {
					sortedPluginNames = new String[pluginNames.size()];
					pluginNames.toArray(sortedPluginNames);
					Arrays.sort(sortedPluginNames, pluginNameSorter);
			}

			return sortedPluginNames;
	}


	protected void initPlugins() throws ParseException {
		pl.init();
	}


	public void setMols(Molecule[] mols) {
		for (int i = 0; i < mols.length; i++) {
			addConstant("MOL"+i, mols[i]);
		}
	}

	public void setSearchAttributes(SearchAttributes attributes) {
		this.attributes = attributes;
	}

	public SearchAttributes getSearchAttributes() {
		return attributes;
	}


}

package beldetia.util.expression.function;

import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import org.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Returns a plugin-, conformer-, etc- specific value for a molecule. 
 * Also calculates the result if necessary. The result is calculated only
 * once for every plugin-molecule pair. Molecule is compared by reference.
 *
 * The lifetime of the results is the life time of the class or until the
 * <code>init()</code> method is called.
 * The <code>init()</code> method discards all results.
 */
public class Plugin extends ChemFunction {

  /**
   * Maps each plugin to the molecule it last ran on; a cache hit requires the same molecule
   * reference.
   */
  private Hashtable moltab = new Hashtable();

	public Plugin() {
			super(-1);
	}


  /**
   * Discards all cached runs, so every plugin reruns on its next call.
   */
  public void init() {
		moltab.clear();
	}


	public void run(Stack s) throws ParseException {
		CalculatorPlugin plugin = null;
		Molecule imol = getInputMolecule();
		int index = 0;
        String type = null;
        double pH = Double.NaN;
	
		for (int i = 0; i < curNumberOfParameters; ++i) {
			Object p = s.pop();
			if (p instanceof CalculatorPlugin) {
				plugin = (CalculatorPlugin)p;
			} else if (p instanceof Molecule) {
				imol = (Molecule)p;
			} else if (p instanceof Number) {
				index = ((Number)p).intValue();
            } else if (p instanceof String) {
                // A string that parses as a number is taken as the pH, and any other string as the
                // result type.
                String str = (String)p;
                try {
                    pH = Double.parseDouble(str);
                } catch (NumberFormatException ex) {
                    type = str;
                }
            } else {
                throw new ParseException("invalid plugin parameter type: "+p+" - "+p.getClass());
            }
        }
	
		if (plugin == null) {
			throw new ParseException("no plugin given");
		}

		
		try {
		  s.push(getPluginResult(plugin, imol, pH, type, index));
		} catch (PluginException e) {
			throw new ParseException(e.getMessage());
		}
	}	


	public Object getPluginResult(CalculatorPlugin plugin, Molecule imol, double pH, String type, int index) throws PluginException {
		// Reruns unless this exact molecule is cached for the plugin and is either constant or the
		// input molecule. MajorMicrospeciesPlugin always reruns because each call may carry its
		// own pH.
		boolean runit = (moltab.get(plugin) != imol) ||
									!(isConstant(imol) || (getInputMolecule() == imol)) ||
									  (plugin instanceof beldetia.marvin.calculations.MajorMicrospeciesPlugin);
		return getPluginResult(plugin, imol, pH, type, index, runit);
	}


	private Object getPluginResult(CalculatorPlugin plugin, Molecule imol, double pH, String type, int index, boolean runit) throws PluginException {
        double origpH = Double.NaN;
		if (runit) { 
			try {

                // the pH of a MajorMicrospeciesPlugin is set here and restored after the result is read
                if (plugin instanceof MajorMicrospeciesPlugin) {
                    origpH = ((MajorMicrospeciesPlugin)plugin).getpH();
                    // The plugin pH is overridden only if a pH was given or the plugin has none.
                    if (!Double.isNaN(pH) || Double.isNaN(origpH)) {
                        ((MajorMicrospeciesPlugin)plugin).setpH(pH);
                    }
				}

				plugin.checkMolecule(imol);

	      		// Removed before the run and stored again only after run returns, so an exception
	      		// leaves no cache entry and the next call reruns.
	      		moltab.remove(plugin);
				plugin.setMolecule(imol);

				boolean ok = plugin.run();
	      		moltab.put(plugin, imol);
				if (!ok && isVerbose()) {
					System.err.println("Calculation warning for molecule "+imol.toFormat("smiles")+": "+plugin.getErrorMessage());
					System.err.println();
				}
		  } catch (PluginException e) {
		  	throw e;
			} catch (Exception e) {
				throw new PluginException(e);
			}
		}

		try {
			return (type == null) ? plugin.getResult(index) : plugin.getResult(type, index);
		} catch (PluginException e) {
			throw e;
		} catch (Exception e) {
			throw new PluginException(e);
		} finally {
          // The original pH is restored even when reading the result fails.
          if (plugin instanceof MajorMicrospeciesPlugin) {
              ( (MajorMicrospeciesPlugin) plugin).setpH(origpH);
          }
        }
    }
}

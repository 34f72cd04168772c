/*
 * Converts molecules into their major microspecies at a configured pH. setParameters reads the pH
 * property, setOriginalpH records it, and setpH creates, updates or drops a
 * MajorMicrospeciesPlugin. calcMajorMs caches its last result by molecule identity and pH, and
 * getAtomIndex maps atom indices through the same plugin.
 */
package beldetia.util.expression.function;

import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.marvin.plugin.PluginException;
import org.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * A function with microspecies.
 */
public class MajorMsFunction extends ChemFunction {

  private MajorMicrospeciesPlugin msplugin = null;

  /**
   * NaN means no pH is set, so there is no plugin and molecules pass through unchanged.
   */
  private double origpH = Double.NaN;
  private double currentpH;

  // Cache

  private double cachedpH;
  private Molecule cachedMol = null;
  private Molecule cachedMajorMs = null;

	public MajorMsFunction() {
		super(-1);
	}
	
  /**
   * Sets the pH to be used for MAJORMS.
   *
   * @param params the parameters
   *
   * @throws ParseException if the given pH is not valid
   */
  public void setParameters(Properties params) throws ParseException {
    String pHstr = params.getProperty("pH");
    if (pHstr != null) {
      try {
        // A missing key leaves the pH as it was, while a value such as "seven" becomes a
        // ParseException.
        setOriginalpH(Double.parseDouble(pHstr));
      } catch (NumberFormatException e) {
        throw new ParseException("pH should be a real number: "+pHstr);
      }
    }
  }

  public void setOriginalpH(double pH) {
    origpH = pH;
    setpH(pH);
  }

  public void setpH(double pH) {
    currentpH = pH;
    // Dropping the plugin for NaN makes calcMajorMs return its input and makes getAtomIndex return
    // the index it was given.
    if (Double.isNaN(pH)) {
      this.msplugin = null;
    } else {
      if (msplugin == null) {
        msplugin = new MajorMicrospeciesPlugin();
      }
      msplugin.setpH(pH);
    }
  }

	public double getOriginalpH() {
		return origpH;
	}

	public Molecule calcMajorMs(Molecule mol) throws PluginException {
		if (msplugin == null) {
			return mol;
		}

    // A cache hit needs the very same Molecule object (==), not an equal one, and the same pH as
    // the last run.
    if (cachedMajorMs != null &&
        mol == cachedMol &&
				currentpH == cachedpH) {
			return cachedMajorMs;
		}
		msplugin.setMolecule(mol);
		msplugin.run();

		cachedMol = mol;
		cachedpH = msplugin.getpH();
    cachedMajorMs = msplugin.getMajorMicrospecies();
			
		return cachedMajorMs;
	}
	
	
	public int getAtomIndex(int index) {
		return (msplugin == null) ? index : msplugin.getAtomIndex(index);
	}

}

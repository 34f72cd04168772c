/*
 * Computes one atomic property (charge, hydrogen count, connections, valence, atomic number, map
 * number or aromaticity) of an atom in the major microspecies of a molecule. `run` pops its
 * arguments from the JEP stack into a property name, a pH, an atom index, a molecule or an atom.
 * It then sets the pH, gets the major microspecies from the inherited `calcMajorMs`, finds the
 * atom and pushes either a Double or the TRUE/FALSE constant. A null argument makes it push NaN
 * instead.
 */
package beldetia.util.expression.function;

import beldetia.marvin.plugin.PluginException;
import org.nfunk.jep.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.Stack;

/**
 * Returns an atomic property of the major microspecies. 
 */
public class AtomProperties extends MajorMsFunction {

    /**
     * Pushed in place of a result when an argument is null or `getAtomIndex` gives -1.
     */
    public static final Double NAN = new Double(Double.NaN);

    public static final String CHARGE = "charge";
    public static final String HCOUNT = "hcount";
    public static final String CONNECTIONS = "connections";
    public static final String VALENCE = "valence";
    public static final String ATNO = "atno"; // Atomic number
    public static final String MAP = "map";
    public static final String AROM = "arom";

    /**
     * `checkProperty` matches names against this list ignoring case, so "Charge" and "CHARGE" are
     * both accepted.
     */
    public static final String[] PROPS = { CHARGE, HCOUNT, CONNECTIONS,
                        VALENCE, ATNO, MAP, AROM };

    /**
     * Default property for every call; a property-name argument in `run` overrides it only through
     * the local `prop`, leaving this field unchanged.
     */
    private String property = null;

    /**
     * Sets the pH and the atomic property from the parameters.
     * If no property is set then the user can give a property name as an argument.
     *
     * @param params the parameters
     * @throws ParseException if the given pH or property is not valid
     */
    public void setParameters(Properties params) throws ParseException {
        super.setParameters(params);
        // If the key is absent this stays null, so each call must then pass a property name, or
        // `run` reaches its final else and throws.
        property = params.getProperty("property");
        if (property != null) {
            if (!checkProperty(property)) {
                throw new ParseException("Atomic property not implemented: "+property);
            }
        }
    }    

    /**
     * Sets the atomic property label to be used.
     *
     * @param prop a property label 
     * @throws ParseException if the given property is not supported
     */
    public void setProperty(String prop) throws ParseException {
        if (!checkProperty(prop)) {
            throw new ParseException("Atomic property not implemented: "+prop);
        }
        property = prop;
    }

    private boolean checkProperty(String prop) {
        for (int i = 0; i < PROPS.length; i++) {
            if (PROPS[i].equalsIgnoreCase(prop)) {
                return true;
            }
        }
        return false;
    }

    public void run(Stack s) throws ParseException {
        Molecule mol = getInputMolecule();
        String prop = property;
        int index = -1;
        MolAtom atom = null;
        boolean valid = true;

        double pH = getOriginalpH();


        // Pops exactly `curNumberOfParameters` values, so the last argument comes off first; `i`
        // only counts. A string that is not a property name must parse as a pH: "7.4" sets pH 7.4,
        // while "foo" throws.
        for (int i = curNumberOfParameters - 1; i >= 0; i--) {
            Object p = s.pop();
            if (p == null) {
                // Popping continues after a null so that all arguments still leave the stack.
                valid = false;
            } else if (p instanceof String) {
                if (checkProperty((String)p)) {
                    prop = (String)p;
                } else {
                    try {
                        pH = Double.parseDouble((String)p);
                    } catch (NumberFormatException e) {
                        throw new ParseException("Atomic property not implemented: "+p);
                    }
                }
            } else if (p instanceof Number) {
                try {
                    // Truncates, so 2.7 becomes atom index 2.
                    index = ((Number)p).intValue();
                } catch (NumberFormatException e) {
                    throw new ParseException("not an integer: "+p);
                }


            } else if (p instanceof Molecule) {
                mol = (Molecule)p;
            } else if (p instanceof MolAtom) {
                atom = (MolAtom)p;
            } else {
                    throw new ParseException("Illegal argument: "+p);
            }
        }


        //-- If there's an invalid parameter return NaN
        if (!valid) {
            s.push(NAN);
            return;
        }

      // Must precede `calcMajorMs` so the microspecies is computed at the chosen pH; without a pH
      // argument the original pH is used.
      setpH(pH);

      // An atom not found in `mol` (index -1) is kept and read directly as given, not from the
      // microspecies.
      int atomIndex = atom == null ? -1 : mol.indexOf(atom);
      if (atomIndex != -1) {
        //-- read the atom's property in the major microspecies
        index = atomIndex;
        atom = null;
      }

      try {
        mol = calcMajorMs(mol);
      } catch (PluginException e) {
        throw new ParseException(e.getMessage());
      }

        if (atom == null) {
            index = getAtomIndex(index);

            if (index == -1) {
                s.push(NAN);
                return;
             }

            atom = mol.getAtom(index);
        }

        Object result = null;

        if (CHARGE.equalsIgnoreCase(prop)) {
            result = new Double(atom.getCharge());
        } else if (HCOUNT.equalsIgnoreCase(prop)) { 
            // Sums explicit and implicit hydrogens; connections below adds implicit hydrogens to
            // bonds, e.g. 2 bonds + 2 implicit H gives 4.
            result = new Double(atom.getExplicitHcount() + atom.getImplicitHcount());
        } else if (CONNECTIONS.equalsIgnoreCase(prop)) {
            result = new Double(atom.getBondCount() + atom.getImplicitHcount());
        } else if (VALENCE.equalsIgnoreCase(prop)) {
            result = new Double(atom.getValence());
        } else if (ATNO.equalsIgnoreCase(prop)) {
            result = new Double(atom.getAtno());
        } else if (MAP.equalsIgnoreCase(prop)) {
            result = new Double(atom.getAtomMap());
        } else if (AROM.equalsIgnoreCase(prop)) {
            result = atom.hasAromaticBond() ? TRUE : FALSE;
        } else {
           // Also reached when no property was set or passed, since `prop` is then null.
           throw new ParseException("Atomic property not implemented: "+prop);
         }

        s.push(result);
    }

}

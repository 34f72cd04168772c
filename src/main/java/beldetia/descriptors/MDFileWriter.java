/*
 * Writes descriptor sets either as per-component text files or as SDF records. In text mode each
 * component has its own PrintStream: a file named after the component, or standard output when the
 * name is null. put(MDSet) writes the class and parameter header lines once, then one line per
 * set; decimal or binary output skips the headers. In SDF mode a single stream receives each
 * molecule, with its descriptor values stored as properties named after the components. The
 * put(Molecule, ...) methods generate descriptors into the writer's own MDSet, which put(MDSet)
 * replaces with a copy of the last written set.
 */
package beldetia.descriptors;

import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Writes MD to different streams. SD output format can be used
 * generating more descriptor properties into SD file.
 * 
 */
public class MDFileWriter extends MDWriter {
  /**
   * Template whose descriptors compute values for put(Molecule, ...). After each put(MDSet) it is
   * replaced by a clone of the set just written.
   */
  private MDSet mdSet = null;
  /**
   * Holds one stream per component in text mode, or a single stream at index 0 in SDF mode.
   */
  private PrintStream[] out = null;
  /**
   * Set once writeHeaders runs, so the header lines appear only before the first text-format
   * record.
   */
  private boolean headersWritten = false;
  private boolean sdfOutput = false;
  private boolean decimalOutputFormat = false;
  private boolean binaryOutputFormat = false;
  private boolean printId = false;

  public MDFileWriter(String []descrNames, String []types, MDParameters []settings)
                                                       throws MDWriterException {
    super(descrNames.length);
    mdSet = new MDSet(descrNames.length);
    out = new PrintStream [descrNames.length];
    for (int i = 0; i < descrNames.length; i++) {
      setComponent(i, descrNames[i], types[i], settings[i]);
    }
  }

  /**
   * Warning: the arguments of this constructor include string
   * representations of MDPrameters. it is very ineffective, to
   * build MDFileWriter instances thousands of times. Use MDParameter
   * instances instead of strings in the constructor arguments.
   * 
   */
  public MDFileWriter(String []descrNames, String []types, String []settings)
                                                       throws MDWriterException {
    super(descrNames.length);
    mdSet = new MDSet(descrNames.length);
    out = new PrintStream [descrNames.length];
    for (int i = 0; i < descrNames.length; i++) {
      setComponent(i, descrNames[i], types[i], settings[i]);
    }
  }

  /**
   * Streams stay null until setComponent is called for each index, so put must not be called
   * before that.
   */
  public MDFileWriter(int nComponents) {
    super(nComponents);
    mdSet = new MDSet(nComponents);
    out = new PrintStream [nComponents];
  }

  public MDFileWriter(String descrName, String type, MDParameters settings)
               throws MDWriterException {
    super(1);
    mdSet = new MDSet(1);
    out = new PrintStream [1];
    setComponent(0, descrName, type, settings);
  }

  public MDFileWriter(String descrName, String type, String settings)
               throws MDWriterException {
    super(1);
    mdSet = new MDSet(1);
    out = new PrintStream [1];
    setComponent(0, descrName, type, settings);
  }

  /**
   * descriptor are written into SD file.
   * 
   */
  public MDFileWriter(String SDfileName, int nComponents) throws MDWriterException {
    super(nComponents);
    mdSet = new MDSet(nComponents);
    sdfOutput = true;
    // Only one stream is needed because every component goes into the same SD record; a null file
    // name writes to standard output.
    out = new PrintStream[1];
    try {
      out[0] = SDfileName != null ? new PrintStream(
         new BufferedOutputStream(new FileOutputStream(SDfileName)))
                                                   : System.out;
    } catch (FileNotFoundException fnf) {
      throw new MDWriterException(fnf.getMessage());
    }
  }

  /**
   * descriptor are written into SD file.
   * 
   */
  public MDFileWriter(String SDfileName, String []descrNames, String []types,
                         MDParameters []settings) throws MDWriterException {
    super(descrNames.length);
    mdSet = new MDSet(descrNames.length);
    // setMDSetComponent is used rather than setComponent because sdfOutput is still false here,
    // and setComponent would open a file per component.
    for (int i = 0; i < descrNames.length; i++) {
      setMDSetComponent(i, descrNames[i], types[i], settings[i]);
    }
    sdfOutput = true;
    out = new PrintStream[1];
    try {
      out[0] = SDfileName != null ? new PrintStream(
         new BufferedOutputStream(new FileOutputStream(SDfileName)))
                                                   : System.out;
    } catch (FileNotFoundException fnf) {
      throw new MDWriterException(fnf.getMessage());
    }
  }

  /**
   * descriptor are written into SD file.
   * 
   */
  public MDFileWriter(String SDfileName, String []descrNames, String []types,
                             String []settings) throws MDWriterException {
    super(descrNames.length);
    mdSet = new MDSet(descrNames.length);
    for (int i = 0; i < descrNames.length; i++) {
      setMDSetComponent(i, descrNames[i], types[i], settings[i]);
    }
    sdfOutput = true;
    out = new PrintStream[1];
    try {
      out[0] = SDfileName != null ? new PrintStream(
         new BufferedOutputStream(new FileOutputStream(SDfileName)))
                                                   : System.out;
    } catch (FileNotFoundException fnf) {
      throw new MDWriterException(fnf.getMessage());
    }
  }
  /**
   * decimal output format is used for the fingerprints instead of
   * binary ascii output.
   */
  public void setDecimalOutputFormat(boolean decimalOutputFormat) {
    this.decimalOutputFormat = decimalOutputFormat;
  }

  /**
   * binary string output format is used for the fingerprints.
   * 
   */
  public void setBinaryOutputFormat(boolean binaryOutputFormat) {
    this.binaryOutputFormat = binaryOutputFormat;
  }

  public void setComponent(int index, String descrName, String type,
                           MDParameters settings) throws MDWriterException {
    setMDSetComponent(index, descrName, type, settings);
    // In SDF mode no per-component stream is opened; the single SD stream is used instead.
    if (!sdfOutput) {
      try {
        // The component name doubles as its output file name; null selects standard output.
        out[index] = descrName != null ? new PrintStream(
               new BufferedOutputStream(new FileOutputStream(descrName)))
                                                       : System.out;
      } catch (FileNotFoundException fnf) {
        throw new MDWriterException(fnf.getMessage());
      }
    }
  }

  public void setComponent(int index, String descrName, String type,
                           String settings) throws MDWriterException {
    setMDSetComponent(index, descrName, type, settings);
    if (!sdfOutput) {
      try {
        out[index] = descrName != null ? new PrintStream(
               new BufferedOutputStream(new FileOutputStream(descrName)))
                                                       : System.out;
      } catch (FileNotFoundException fnf) {
        throw new MDWriterException(fnf.getMessage());
      }
    }
  }

  /**
   * If true, the natural id (or the id if there is none) is printed
   * before each descriptor in decimal or binary output format.
   */
  public void setPrintId(boolean printId) {
    this.printId = printId;
  }

  public MDParameters getMDParameters(int index) {
    return (mdSet.getDescriptor(index)).getParameters();
  }

  public MDSet getMDSet() {
    return mdSet;
  }

  public void put(MDSet ds) throws MDWriterException {
    // Headers go only with the default text format, matching the reader's expectation of two
    // header lines before lines of the form "id descriptor".
    if (!headersWritten && !decimalOutputFormat
        && !binaryOutputFormat) {
      writeHeaders(ds);
    }

    for (int i = 0; i < ds.size(); i++) {
      if  (!decimalOutputFormat
         && !binaryOutputFormat) {
        // Writes a text-format line: for id 5 this gives "5 " followed by the descriptor's
        // toString, which MDFileReader splits back at the first space.
        out[i].print(ds.getId() + " ");
        out[i].println(ds.getDescriptor(i).toString());
      } else { //decimal or binary output format
        if (printId) {
          // The natural id is preferred, with the numeric id as fallback; either is followed by a
          // tab.
          if (ds.getNaturalId() != null) {
            out[i].print(ds.getNaturalId() + "\t");
          } else {
            out[i].print(ds.getId() + "\t");
          }
        }
        if (decimalOutputFormat) {
          out[i].println(ds.getDescriptor(i).toDecimalString());
        } else {
          out[i].println(ds.getDescriptor(i).toBinaryString());
        }
      }
    }
    // Keeps a copy so later put(Molecule, ...) calls generate into a set with the same descriptors
    // and parameters.
    mdSet = (MDSet) ds.clone();
  }

  public void put(Molecule mol, int id) throws MDWriterException {
    try {
      // Descriptor values are computed into the writer's own set, which is therefore overwritten
      // on every call.
      mdSet.generate(mol);
    } catch (MDGeneratorException g) {
      // In text mode the set is still written, in whatever state generation left it, so each
      // component file gets a line for this molecule before the exception is rethrown.
      if (!sdfOutput) {
        put(mdSet);
      }
      throw new MDWriterException(g.getMessage());
    }
    // The id is set only after generation succeeds, so a molecule that fails is written with the
    // previous id.
    mdSet.setId(id);
    if (!sdfOutput) {
      put(mdSet);
    } else {
      for (int i = 0; i < mdSet.size(); i++) {
        // Each descriptor becomes an SD property named by its component name, and the molecule is
        // then printed as an SDF record.
        mol.setProperty(mdNames[i], mdSet.getDescriptor(i).toString());
      }
      out[0].print(mol.toFormat("sdf"));
    }
  }

  public void put(Molecule mol, String naturalId) throws MDWriterException {
    try {
      mdSet.generate(mol);
    } catch (MDGeneratorException g) {
      if (!sdfOutput) {
        put(mdSet);
      }
      throw new MDWriterException(g.getMessage());
    }
    // Only the natural id is set here; the numeric id keeps its earlier value.
    mdSet.setNaturalId(naturalId);
    if (!sdfOutput) {
      put(mdSet);
    } else {
      for (int i = 0; i < mdSet.size(); i++) {
        mol.setProperty(mdNames[i], mdSet.getDescriptor(i).toString());
      }
      out[0].print(mol.toFormat("sdf"));
    }
  }

  public void close() throws MDWriterException {
    //System.out should not be closed.
    for (int i = 0; i < out.length; i++) {
      if (out[i] != System.out) {
        // Closing each file stream also flushes its buffer.
        out[i].close();
      }
    }
  }

  private void setMDSetComponent(int index, String descrName, String type, String settings) throws MDParametersException {
    // The descriptor class is instantiated from its type name. The component name is stored in
    // mdNames, which SDF output uses as the property name.
    MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
    descriptor.setParameters(settings);
    mdSet.setDescriptor(index, descriptor);
    mdNames[index] = descrName;
  }

  private void setMDSetComponent(int index, String descrName, String type, MDParameters settings) {
    MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
    descriptor.setParameters(settings);
    mdSet.setDescriptor(index, descriptor);
    mdNames[index] = descrName;
  }

  private void writeHeaders(MDSet ds) {
    for (int i = 0; i < ds.size(); i++) {
      out[i].println(ds.getDescriptor(i).getClass().getName());
      String param = ds.getDescriptor(i).getParameters().toString();
      // Escaping keeps the parameters on one line. An existing literal backslash-n first becomes
      // backslash-N so it is not mistaken for an encoded newline. After convertToUNIXStyle each
      // real newline becomes backslash-n; for example, parameters "a=1" and "b=2" on two lines are
      // written as the single line a=1\nb=2.
      param = StringUtil.replaceString(param, "\\n", "\\N");
      param = StringUtil.convertToUNIXStyle(param);
      param = StringUtil.replaceString(param, "\n", "\\n");
      out[i].println(param);
    }
    headersWritten = true;
  }
}

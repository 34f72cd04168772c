/*
 * Reads descriptor sets in one of two modes chosen by the constructor. In descriptor-file mode
 * each component has its own text file. The first two lines of that file name the descriptor class
 * and its parameters, and each later line holds an id followed by the descriptor's string form.
 * next() reads one line from every file in step. In molecule mode a MolImporter reads molecules
 * one by one, and each component is either parsed from a molecule property named in takeTags or
 * generated from the molecule. next() returns null once input runs out, and reset() reopens the
 * inputs so reading starts over.
 */
package beldetia.descriptors;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * Reads component sets from different streams,
 * files; generates descriptors as requested (individual
 * descriptor settings stored in Molecules are read if available).
 */
public class MDFileReader extends MDReader {
  /**
   * Stays null when the reader is built from an InputStream, which makes reset() throw because
   * that stream cannot be reopened.
   */
  private String[] inputFileNames = null;
  /**
   * One open reader per component file, indexed like inputFileNames; readFromDescriptors advances
   * all of them together.
   */
  private BufferedReader[] inputs = null;

  //molecule reader variables:
  private boolean moleculeReader;
  private InputStream molInput = null;
  private MolImporter molImp = null;
  private boolean keepOriginalMolecule = false;

  public MDFileReader(String inputFileName) throws MDReaderException {
    inputFileNames = new String[1];
    inputFileNames[0] = inputFileName;
    inputs = new BufferedReader[1];
    // Opens the file; createMDSet then consumes its two header lines, leaving the reader at the
    // first data line.
    setInput(0);
    createMDSet(1);
  }

  public MDFileReader(String[] inputFileNames) throws MDReaderException {
    this.inputFileNames = inputFileNames;
    inputs = new BufferedReader[inputFileNames.length];
    for (int i = 0; i < this.inputFileNames.length; i++) {
      setInput(i);
    }
    createMDSet(this.inputFileNames.length);
    moleculeReader = false; //set explicitly
  }

  /**
   * This constructor should specialized
   * for reading molecules from sdf, smiles files.
   * MDSet is generated for each read molecule.
   *
   */
  public MDFileReader(String inputFileName, MDSet mdSet) throws MDReaderException {
    // The given set supplies the descriptors to fill, and no header lines are read in this mode.
    super(mdSet);
    inputFileNames = new String[1];
    inputFileNames[0] = inputFileName;
    try {
      molInput = new BufferedInputStream(new FileInputStream(inputFileName));
      molImp = new MolImporter(new MolInputStream(molInput));
      moleculeReader = true;
    } catch (IOException ioe) {
      throw new MDReaderException(ioe.getMessage());
    }
  }

  public MDFileReader(InputStream inputFile, MDSet mdSet) throws MDReaderException {
    super(mdSet);
    // No file name is kept, so this reader cannot be reset.
    molInput = inputFile;
    try {
      molImp = new MolImporter(new MolInputStream(molInput));
      moleculeReader = true;
    } catch (IOException ieo) {
      throw new MDReaderException("Failed to read file." + ieo.getMessage());
    }
  }

  /**
   * If keepOriginalMolecule == true then original
   * molecules will be kept (without descriptor properties).
   * 
   */
  public void setKeepOriginalMolecule(boolean keep) {
    this.keepOriginalMolecule = keep;
  }

  public Molecule getMolecule() throws MDReaderException {
    return lastReadMolecule;
  }

  public void reset() throws MDReaderException {
    super.reset();

    if (moleculeReader) {
      if (inputFileNames == null) {
        throw new MDReaderException("Error in MDFileReader.reset(): Standard"
          + "input cannot be reset.");
      }
      // Closing and reopening restarts the importer at the first molecule; only the first file
      // name is used in this mode.
      close();
      try {
        molInput = new BufferedInputStream(new FileInputStream(inputFileNames[0]));
        molImp = new MolImporter(new MolInputStream(molInput));
      } catch (IOException ioe) {
        throw new MDReaderException("Error in MDFileReader.reset(): " + ioe.getMessage());
      }
    } else {
      close();
      for (int i = 0; i < inputFileNames.length; i++) {
        if (inputFileNames[i] == null) {
          throw new MDReaderException("Error in MDFileReader.reset()."
           + " Standard input cannot be reset.");
        }
        setInput(i);
        // createMDSet already parsed the two header lines during construction, so they are skipped
        // here to land on the first data line again.
        try { //skip the type and parameter lines
          inputs[i].readLine();
          inputs[i].readLine();
        } catch (IOException ioe) {
          throw new MDReaderException("Error in MDFileReader.reset(): " + ioe.getMessage());
        }
      }
    }
  }

  public MDSet next() throws MDReaderException {
    // Without cloneResult the same MDSet instance is refilled and returned on every call, so a
    // caller must copy it before calling next() again.
    MDSet mds = cloneResult ? (MDSet) mdSet.clone() : mdSet;
    // Generated ids count up by one per call, including the final call that returns null.
    if (generateId) {
      mds.setId(id);
      id++;
    }
    if (moleculeReader) {
      return readFromMolecule(mds) ? mds : null;
    }
    return readFromDescriptors(mds) ? mds : null;
  }

  private boolean readFromDescriptors(MDSet mds) throws MDReaderException {
    String line = null;
    try {
      // Reads one line per component file. If any file ends first, false is returned even though
      // earlier components of mds were already overwritten.
      for (int ci = 0; ci < mds.size(); ci++) {
        line = inputs[ci].readLine();
        if (line == null) {
          return false;
        }

        StringTokenizer st = new StringTokenizer(line, " ");
        // The first space-separated token is the id, e.g. 17 for the line "17 ...". A non-numeric
        // token makes Integer.parseInt throw NumberFormatException, which is not caught here.
        String dsStr = st.nextToken();
        if (!generateId) {
          this.id = Integer.parseInt(dsStr);
          mds.setId(this.id);
        }

        // Switching the delimiter to newline returns the rest of the line after the id as one
        // token. A line holding only the id leaves that descriptor unchanged.
        dsStr = st.hasMoreTokens() ? st.nextToken("\n") : null;
        if (dsStr != null) {
          mds.getDescriptor(ci).fromString(dsStr);
        }
      }
    } catch (IOException ieo) {
      throw new MDReaderException("Failed to fetch next line in MDFileReader. "
       + "Corrupt file? " + ieo.getMessage());
    } catch (ParseException pe) {
      pe.printStackTrace();
      throw new MDReaderException("Failed to parse descriptor: " + pe.getMessage()
       + ", in line: " + line);
    }
    return true;
  }

  private boolean readFromMolecule(MDSet mds) throws MDReaderException {
    try {
      Molecule mol = molImp.read();
      if (mol == null) {
        return false;
      }
      // For an R-group molecule only its root structure is used for descriptors and tags.
      if (mol instanceof RgMolecule) {
        mol = ((RgMolecule) mol).getRoot();
      }

      // The clone is taken before any descriptor is generated, so it holds only the original
      // properties plus those copied below.
      if (keepOriginalMolecule) {
        lastReadMolecule = (Molecule) mol.clone();
      }
      for (int i = 0; i < mds.size(); i++) {
        // A component is parsed from the molecule property named by takeTags.get(i) when that tag
        // is set and the molecule has it; otherwise it is generated from the structure.
        MolecularDescriptor md = mds.getDescriptor(i);
        //first try takeTags:
        if ((i < takeTags.size()) && (takeTags.get(i) != null)
            && (mol.getProperty((String) takeTags.get(i)) != null)) {
          md.fromString(mol.getProperty((String) takeTags.get(i)));
        }
        else { //generate:
          // generate returns the names of the properties it set on mol. These are copied to the
          // kept molecule so getMolecule() carries them too.
          String []newTags = md.generate(mol);
          if ((lastReadMolecule != null) && (newTags != null)) { //copy new properties
            for (int ti = 0; ti < newTags.length; ti++) {
              lastReadMolecule.setProperty(newTags[ti], mol.getProperty(newTags[ti]));
            }
          }
        }
      }
      // The natural id comes from the configured property and is null when the molecule lacks it.
      if (idTagName != null) {
        mds.setNaturalId(mol.getProperty(idTagName));
      }
      return true;
    } catch (IOException ioe) {
      ioe.printStackTrace();
      throw new MDReaderException("I/O error in MDMolFileReader.next(): "
       + ioe.getMessage());
    } catch (MDGeneratorException gene) {
      gene.printStackTrace();
      throw new MDReaderException("Error in MDMolFileReader.next(), reason: "
       + gene.getMessage());
    } catch (ParseException pe) {
      pe.printStackTrace();
      throw new MDReaderException("Invalid tag format in SDfile");
    }
  }

  public void close() throws MDReaderException {
    try {
      if (moleculeReader) {
        molImp.close();
      } else {
        for (int i = 0; i < inputs.length; i++) {
          // Only readers that have a file name are closed.
          if (inputFileNames[i] != null) {
            inputs[i].close();
          }
        }
      }
    } catch (IOException ieo) {
      throw new MDReaderException("Failed to close input file in MDFileReader. "
       + ieo.getMessage());
    }
  }

  /**
   * Opens the component's file with the platform default charset. FileNotFoundException is caught
   * first to give a more specific message.
   */
  private void setInput(int componentIndex) throws MDReaderException {
    try {
      inputs[componentIndex] = new BufferedReader(
        new InputStreamReader(new BufferedInputStream(
        new FileInputStream(inputFileNames[componentIndex]))));
    } catch (FileNotFoundException fnf) {
      throw new MDReaderException("File " + inputFileNames[componentIndex]
       + " not found ");
    } catch (IOException ieo) {
      throw new MDReaderException("Failed to read file " + inputFileNames[componentIndex]
       + ". Corrupt file? " + ieo.getMessage());
    }
  }

  private void createMDSet(int nComponents) throws MDReaderException {
    mdSet = new MDSet(nComponents);
    // Placeholder parameters for the set as a whole; each component gets its own parameters from
    // its file header.
    mdSet.setParameters(new MDSetParameters(nComponents)); //dummy...
    for (int i = 0; i < mdSet.size(); i++) {
      try {
        // The first header line is the descriptor class name and the second its parameters on one
        // line. Each newline in the parameters is stored as the two characters backslash and n, as
        // MDFileWriter.writeHeaders writes it, and is turned back into a real newline before use.
        String type = inputs[i].readLine(); //Class name of MolecularDescriptor
        String param = inputs[i].readLine();
        param = StringUtil.replaceString(param, "\\n", "\n");
        createMDSetComponent(i, type, param);
      } catch (IOException io) {
        if (inputFileNames != null) {
          throw new MDReaderException("Error reading file " + inputFileNames[i]
                               +". " + io.getMessage());
        } else {
          throw new MDReaderException("Error reading standard input. " + io.getMessage());
        }
      } catch (MDParametersException p) {
        throw new MDReaderException("Bad configuration: " + p.getMessage());
      }
    }
  }
}

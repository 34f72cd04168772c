package beldetia.stat;

import beldetia.descriptors.MDFileReader;
import beldetia.descriptors.MDReader;
import beldetia.descriptors.MDReaderException;
import beldetia.descriptors.MDSet;
import beldetia.descriptors.MDSetParameters;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * <code>Compare</code> compares the MolecularDescriptor objects of two sets.
 * The MolecularDescriptors are given as <code>MDSet</code>'s, so two compounds
 * are considered similar if the dissimilarity of their relative
 * MD points is not greater than a certain <i>threshold</i> value.
 */
public class Compare extends Common {
    
	private boolean onlyDiss = false;   
	private boolean listSimilar = false; 
	private boolean diffId = false;			// comparing objects only with different IDs
    private float threshold;
	private boolean orderSimilarObjects = false;
	private int maxSimilar = 0;
	private boolean generateID = false; 	
    float[] weights = null;
    int[] metricIndexes = null;
    static final String lineSep = System.getProperty("line.separator");	
	static final String homeDir = System.getProperty("user.home");

    
    private ArrayList set1 = null, set2 = null;
    private MDReader input1 = null, input2 = null;
    private int currentElement = 0;
    private ArrayList neighbors = null;
    private StatResult res = null;
    private StatResult allRes = null;
	private boolean writeResultToOutput = true;
	private boolean writeStatsToOutput = true;
    private boolean initialized = false;
    private String[] mdTypes = null;
    private String[] descSettings1 = null;
    private String[] descSettings2 = null;    
    int[] startingColumns1 = null;
    int[] startingColumns2 = null;
    int[] nColumns1 = null;
    int[] nColumns2 = null;
	private static final String helptext =
			"Compare " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2013 Example Corp." + lineSep +
			"Diversity/dissimarity comparison of two libraries." + lineSep +
			"Usage:" + lineSep +
			"  compr [options]" + lineSep + 
			"" + lineSep + 
			"" +
			"General options: " + lineSep + 
			"  -h  --help                    " +
			"this help message" + lineSep + 
			"  -d  --driver <JDBC driver>    " +
			"JDBC driver" + lineSep + 
			"  -u  --dburl <url>             " +
			"URL of database" + lineSep + 
			"  -l  --login <login>           " +
			"login name" + lineSep +
			"  -p  --password <password>     " +
			"password" + lineSep +
			"  -s  --saveconf                " +
			"save settings into" + lineSep + 
			"\"" + configFile + "\"" + lineSep + 
			"" + lineSep + 
			"Input options (default: standard input):" + lineSep +
			"  -i  --input <path1> <path2>   " +
			"input files to compare (text file input)" + lineSep +
			"  -q  --query <sql1> <sql2>     " +
			"SQL query strings for reading input" + " " + lineSep + 
			"                                " +
			"(database input)" + lineSep +
			"Combined input (table vs. file comparison):" + lineSep +
			"  -i <path> -q <sql>" + lineSep + 
			"" + lineSep + 
			"" +
			"Output options (default: standard output):" + lineSep +
			"  -o  --output <filepath>       " +
			"output file path (text file output)" + lineSep +
			"  -a  --statement <sql>         " +
			"SQL statement for inserting results" + lineSep + 
			"                                " +
			"(database output)" + lineSep +
			"  -z  --stat                    " +
			"print statistics on overall dissimilarity" + lineSep +
			"  -Z  --only-stat               " +
			"statistics only on overall dissimilarity" + lineSep +
			"  -y  --only-dissimilar         " +
			"print only dissimilar objects" + lineSep +
			"  -L  --list-similar            " +
			"list similar objects from the first set" + lineSep +
			"" + lineSep + 
			"" +
			"Data properties" + lineSep +
			"" + lineSep +
			"  -m  --dimensions <dim>        " +
			"number of floating-point descriptors" + lineSep +
			"  -f  --fingerprint-size <bits> " +
			"fingerprint size in bits." + lineSep +
			"                                fpsize should be a multiple of 32" + lineSep +
			"  -w  --weights <w1>:<w2> ...   " +
			"the weights of the floating-point descriptors" + lineSep + 
			"  -g  --generate-id             " +
			"generate id for each compound." + lineSep + 
			"" + lineSep + 
			"Conditions of calculation" + lineSep +
			"  -t  --threshold <threshold>   " +
			"maximum dissimilarity of two compounds " + lineSep +
			"                                " +
			"compounds (default: 1)" + lineSep +
			"  -D  --different-ids           " +
			"don't compare compounds with the same id" + lineSep +
			"  -c  --max-count <count>       " +
			"maximum number of similar objects listed" + lineSep +
			"  -r  --order                   " +
			"sort similar objects by distance (closest first)" + lineSep;

    /**
     * Orders MDSet objects by their dissim field, ascending, so the closest element comes first.
     * That field is set by setRes() for the element currently being compared.
     */
    private class distanceComparator implements Comparator {
   
       public int compare(Object c1, Object c2) {
            float dist1 = ((MDSet)c1).dissim;
            float dist2 = ((MDSet)c2).dissim;
            return  (dist1 == dist2)?0:(dist1 < dist2)?-1:1;
       }
    }
	

    
    /**
     * Constructor
     */
    public Compare() {
    }


   
    /**
     * Distance statistics for one element of the first set (res) or for the whole run (allRes).
     * minDist starts at Float.MAX_VALUE as a sentinel.
     */
    private class StatResult {
        float avgDist;
        float minDist;
        float maxDist;
        int mostSimilar;
        int similarCount;
        MDSet nearestNeighbor = null;
        
		public StatResult() {
			this.init();
		}
		
		public void init() {
            avgDist = 0;
            minDist = Float.MAX_VALUE;
            maxDist = 0;
            mostSimilar = -1;
            similarCount = 0;
		}
		
		/**
		 * Stays true until setRes() records a distance. Without statistics that only happens for a
		 * pair within the threshold, so true then means the element had no similar neighbour.
		 */
		public boolean isInInitState() {
			return minDist == Float.MAX_VALUE;
		}
    }



	public void setInput1(ConnectionHandler conh, String querySQL) {
        
	}


	public void setInput2(ConnectionHandler conh, String querySQL) {
		
	}

	/**
	 * Reads the first element to learn the descriptor types. The last input set decides mdTypes.
	 * init() calls reset() before reading, so this element is read again there.
	 */
	public void setInput1(File file) throws MDReaderException {
		input1 = new MDFileReader(file.getPath());
		mdTypes = readMDTypes(input1);
	}

	public void setInput2(File file) throws MDReaderException {
		input2 = new MDFileReader(file.getPath());
		mdTypes = readMDTypes(input2);
	}

	/**
	 * Returns the descriptor types of the first element read (none if no element).
	 */
	private static String[] readMDTypes(MDReader input) throws MDReaderException {
		// An empty input gives null here and so an empty type list.
		MDSet mds = input.next();
		String[] types = new String[mds == null ? 0 : mds.size()];
		for (int i = 0; i < types.length; i++) {
			types[i] = mds.getDescriptor(i).getClass().getName();
		}
		return types;
	}

    /**
	 * Sets the first molecule collection, given by a file path.
	 * @param path path to the file where the first collection is stored.	
	 */
	public void setInput1(String path) throws MDReaderException {
		setInput1(new File(path));
    }

	/**
	 * Sets the second molecule collection, given by a file path.
	 * @param path path to the file where the second collection is stored.	
	 */
	public void setInput2(String path) throws MDReaderException {
		setInput2(new File(path));
    }


	public void setMDTypes(final String[] mdTypes) {
	    this.mdTypes = mdTypes;    
	}
    
    public void getMDTypes(String[] cdTypes) {
        mdTypes = mdTypes;
    }
    
    /**
     * Set up settings (parameters) for descriptors calculated for 
     * the first set of molecules    
     */
    public void setDescSettings1(String[] descSettings) {
        descSettings1 = descSettings;    
    }

    /**
     * Set up settings (parameters) for descriptors calculated
     * for the second set of molecules        
     */
    public void setDescSettings2(String[] descSettings) {
        descSettings2 = descSettings;    
    }
    
    public void setColumns1(final int[] startingColumns, final int[] nColumns) {
        this.startingColumns1 = startingColumns;
        this.nColumns1 = nColumns;        
    }


    public void setColumns2(final int[] startingColumns, final int[] nColumns) {
        this.startingColumns2 = startingColumns;
        this.nColumns2 = nColumns;        
    }
        
    /**
     * Set another threshold value.
     * @param threshold maximum allowed dissimilarity value between 
     * two compared points
     */
    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }


    /**
     * Returns the threshold value.
     */
    public float getThreshold() {
        return threshold;
    }

	/**
	 * Sets if all molecules or only the non-similar molecules are displayed
	 * as output of the current (last) analysis.
	 */      
	public void setOnlyDissimilarListed(boolean b) {
		onlyDiss = b;
	}	
	
	public boolean isOnlyDissimilarListed() {
		return onlyDiss;
	}
    
	/**
	 * Comparing objects only with different IDs.
	 */
	public void setDifferentIdsOnly(boolean b) {
		diffId = b;
	}

	public boolean isDifferentIdsOnly() {
		return diffId;
	}
	
    /**
     * Sets descriptor weights. 
     */
    @Override
    public void setWeights(float[] weights) {
        this.weights = weights;
    }


    /**
     * Returns descriptor weights.
     */    
    @Override
    public float[] getWeights() {
        return weights;
    }


    public void setMetricIndexes(int[] metricIndexes) {
        this.metricIndexes = metricIndexes;
    }


    public int[] getMetricIndexes() {
        return metricIndexes;
    }


    /**
     * Sets whether IDs are generated for the objects read.
     */
    @Override
	public void setIdGeneration(boolean b) {
		generateID = b;
	}

	/**
	 * Returns whether IDs are generated for the objects read.
	 */
	@Override
	public boolean getIdGeneration() {
		return generateID;
	}

	/**
	 * Sets maximum number of similar molecules listed for an object.
	 * Zero means all.
	 */
	public void setMaxSimilar(int maxSimilar) {
		this.maxSimilar = maxSimilar;
	}

	/**
	 * Gets maximum number of similar molecules listed for an object.
	 * Zero means all.
	 */
	public int getMaxSimilar() {
		return maxSimilar;
	}

	/**
	 * Sorts similar object by distance (closest first).
	 */
	public void setOrderSimilarObjects(boolean orderSimilarObjects) {
		this.orderSimilarObjects = orderSimilarObjects;
	}

	/**
	 * Returns whether similar objects are sorted by distance (closest first).
	 */
	public boolean isOrderSimilarObjects() {
		return orderSimilarObjects;
	}
	
	// =========================================================================
	// Logic.
	// =========================================================================
     
    /**
     * Starts the calculation: reads both molecule collections and writes
     * the output header.
     * @throws IllegalStateException if a collection cannot be read
     */
    public void init() {
        set1 = new ArrayList();
        set2 = new ArrayList();
        res = new StatResult();
		allRes = new StatResult();
		writeResultToOutput = !onlyStat;
		writeStatsToOutput = statsNeeded;
        try {
            MDSet mdSet1 = new MDSet();
            MDSet mdSet2 = new MDSet();
            // mdTypes must be set by this point. descSettings1 and descSettings2, when given, need
            // an entry for every descriptor type.
            MolecularDescriptor[] descriptors1 = new MolecularDescriptor[mdTypes.length];
            MolecularDescriptor[] descriptors2 = new MolecularDescriptor[mdTypes.length];
            for (int x = 0; x < mdTypes.length; x++) {
                descriptors1[x] = MolecularDescriptor.newInstance(mdTypes[x]);
                // Cloned before the parameters are applied, so each set's descriptor of the same
                // type can take its own settings.
                descriptors2[x] = descriptors1[x].clone();
                if (descSettings1 != null) {
                    descriptors1[x].setParameters(descSettings1[x]);
                }
                if (descSettings2 != null) {
                    descriptors2[x].setParameters(descSettings2[x]);
                }
            }
            mdSet1.setDescriptors(descriptors1);
            mdSet2.setDescriptors(descriptors2);
            // With no weights given, every descriptor type gets weight 1. With no metric indexes
            // given, every entry is 0.
            if (weights == null) {
                weights = new float[mdTypes.length];
                for (int i = 0; i < weights.length; i++) {
                    weights[i] = 1;
                }
            }
            if (metricIndexes == null) {
                metricIndexes = new int[mdTypes.length];
            }
            // One parameter object is shared by all elements of both sets, so every distance uses
            // the same weights and metrics.
            MDSetParameters setParams = new MDSetParameters(weights, metricIndexes);
            mdSet1.setParameters(setParams);
            mdSet2.setParameters(setParams);
            input1.setGenerateId(generateID);
            input2.setGenerateId(generateID);
            // Rewinds past the element consumed by readMDTypes() in setInput1/setInput2.
            input1.reset();
            while ((mdSet1 = input1.next()) != null) {
                mdSet1.setParameters(setParams);
                set1.add(new MDSet(mdSet1));
            }
            input2.reset();
            while ((mdSet2 = input2.next()) != null) {
                mdSet2.setParameters(setParams);
                set2.add(new MDSet(mdSet2)); //a ketto (set1, set2) klonja
            }
            currentElement = 0;
        
            if (writeResultToOutput) {
				if (output != null) {
					if (writeStatsToOutput) {
						// These columns must match the order in which writeResults() fills each
						// row. The list of similar objects adds a variable number of id columns.
						output.writeHeader("id\tminD\tnneib\tsimcnt\tavgD\tmaxD" + (listSimilar?("\tlist_of_similar_objects ..."):""));
					} else {
						if (onlyDiss) {
							output.writeHeader("id");
						} else {
							output.writeHeader("id\tminD\tnneib\tsimcnt" + (listSimilar?("\tlist_of_similar_objects ..."):""));
						}
					}
				}
            }
            // Only set after both sets were read. A read failure is rethrown as
            // IllegalStateException, and the next call to next() retries init().
            initialized = true;
        } catch (MDReaderException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
    
    
    /**
     * Fetches the next molecule of the first molecule collection and
     * compares it to all molecules of the other collection (MDSet[]).
     * The results can be queried by the getter methods provided in 
     * this comparator class.
     * @return true if a next element entry is accessible, false otherwise
     */
     
     public boolean next() {
		// Lazy start: the first call reads both collections.
		if (!initialized) {			
		    init();
		}
		// Returns false when the first set is exhausted, or at once if it is empty.
		if (currentElement >= set1.size()) {
		    return false;
		}
		MDSet currE = (MDSet)set1.get(currentElement);
		// The same list is reused, so a list got from getNeighbors() is cleared by the next call.
		if (neighbors == null) {
			neighbors = new ArrayList();
		} else {
			neighbors.clear();
		}
		res.init();
		// Starts above any distance, so the first similar element always enters the bounded
		// neighbour list in setRes().
		maxDist = Float.MAX_VALUE;
		int id = currE.getId();
		for (int i = 0, set2Size = set2.size(); i < set2Size; i++) {
			MDSet otherE = (MDSet)set2.get(i);
			if (!diffId || id != otherE.getId()) {
				// Without statistics, pairs whose lower bound already exceeds the threshold are
				// skipped without computing their dissimilarity. With statistics every pair is
				// computed, because the average and maximum need all distances.
				float L = statsNeeded ? 0 : currE.getLowerBound(otherE);
				if (statsNeeded || L <= threshold) {
					setRes(res, neighbors, currE, otherE);
				}
			}
		}
		if (orderSimilarObjects) {
            Collections.sort(neighbors, new distanceComparator());
		}
		// Keeps only the first maxSimilar entries. These are the closest ones when ordering is on.
		if (maxSimilar > 0 && maxSimilar < neighbors.size()) {
			for (int x = neighbors.size() - 1; x >= maxSimilar; --x) {
				neighbors.remove(x);
			}
		}
		if (res.minDist < allRes.minDist) {
			allRes.minDist = res.minDist;
		}
		if (statsNeeded) {
			// The running sum is added before the per-element division below. The overall sum is
			// divided only at the end, in writeResults().
			allRes.avgDist += res.avgDist;
			if (res.maxDist > allRes.maxDist) {
				allRes.maxDist = res.maxDist;
			}
		}
		// Per-element average over the size of the second set. An empty second set gives 0/0,
		// which is NaN for float.
		res.avgDist = res.avgDist / set2.size();
		currentElement++;
	    return true;
    }   
    
    
    /**
	 * Note: the last processed element is the <i>current</i> element,
	 * not necessarily the <i>last</i> element of the set.
	 * @return The elements in the 2nd molecule collection
	 * that has a dissimilarity to the last processed element not greater than
	 * the threshold. It is the real last element of the set
	 * if there was no more next element before calling this method.
	 */
	public ArrayList getNeighbors() {
		return neighbors;
	}
	
	
	/**
	 * Note: the last processed element is the <i>current</i> element,
	 * not necessarily the <i>last</i> element of the set.
	 * @return the number of elements in the 2nd molecule collection
	 * that has a dissimilarity to the last processed element not greater than
	 * the threshold. It is the real last element of the set
	 * if there was no more next element before calling this method.
	 */
	public int getNumberOfNeighbors() {
	    return neighbors.size();
	}
	
    
	/**
	 * @return the minimal dissimilarity between the last processed element
	 * and any element of other collection.
	 */
	public float getMinDistance() {
		return res.minDist;
	}
	
	
	/**
	 * @return the closest element of the 2nd molecule library to the last
	 * processed element.
	 */
	public MDSet getNearestNeighbor() {
		return res.nearestNeighbor;
	}
	
	
	
	/**
	 * @return the last processed element.
	 */
	public MDSet getLastProcessed() {
		// Valid only after next() has returned true at least once. Before that the index is -1.
		return (MDSet)set1.get(currentElement-1);
	}
	
	

	/**
	 * @return size of the first molecule collection
	 */
	public int getSizeOfSet1() {
		return set1.size();
	}


	/**
	 * @return size of the second molecule collection
	 */	
	public int getSizeOfSet2() {
        return set2.size();
    }


	/**
	 * @return the overall minimal distance between elements of the two
	 * molecule collections calculated for a given pair of collections,
	 * during one complete iteration.
	 */
	public float getOverallMinDistance() {
		return allRes.minDist;
	}


	/**
	 * @return the overall maximal distance between elements of the two
	 * molecule collections calculated for a given pair of collections,
	 * during one complete iteration.
	 */
	public float getOverallMaxDistance() {
		return allRes.maxDist;
	}


	/**
	 * @return the distances between the processed elements of the first
	 * collection and the elements of the second collection, summed up
	 * when statistics are needed.
	 */
	public double getOverallAvgDistance() {
		return allRes.avgDist;
	}

    
    /**
     * Helper function of the next() method.
     */
    private float maxDist;
    private int maxIdx;
    private void setRes(StatResult res, ArrayList neighbours, MDSet currE, MDSet otherE) {
        float dist = currE.getDissimilarity(otherE);
        if (statsNeeded || dist <= threshold) {
			if (dist < res.minDist) {
			    res.minDist = dist;
			    res.mostSimilar = otherE.getId();
			    res.nearestNeighbor = otherE;
			}
			if (dist <= threshold) { // similar
                res.similarCount++;
                // Stored on the second-set element itself, so the value is overwritten when the
                // next first-set element is compared.
                otherE.dissim = dist;
				// Bounded mode keeps the maxSimilar closest elements. Example with maxSimilar 2
				// and distances 0.3, 0.1, 0.2: after 0.1, maxDist becomes 0.3. Then 0.2 is added
				// and 0.3 removed, leaving [0.1, 0.2] with maxDist 0.2.
				if (maxSimilar > 0 && orderSimilarObjects) {
					if (dist < maxDist) {
						neighbours.add(otherE);
						if (neighbours.size() >= maxSimilar + 1) {
							neighbours.remove(maxIdx);
						}
						if (neighbours.size() >= maxSimilar) {
							// Recalculating maxDist, maxIdx;
							maxDist = 0;
							for (int x = 0; x < neighbours.size(); ++x) {
								float d = ((MDSet)neighbours.get(x)).dissim;
								if (d > maxDist) {
									maxDist = d;
									maxIdx = x;
								}
							}
						}
					}
				} else {
					neighbours.add(otherE);
				}
            }
			// Statistics cover every compared pair, not just similar ones.
			if (statsNeeded) {
				res.avgDist += dist;
				if (dist > res.maxDist) {
				    res.maxDist = dist;
				}
			}
        }
    }
    
    /**
     * Compares each element of the first set to the second set, writes a result
     * row for it in the columns of the header, and with statistics the overall
     * dissimilarities at the end.
     */
    private void writeResults() throws SQLException {
        while (next()) {
            // Skips every row in statistics-only mode. With only-dissimilar output, it skips
            // elements that had a neighbour within the threshold.
            if (!writeResultToOutput || (onlyDiss && !res.isInInitState())) {
                continue;
            }
            // The row is filled in the same column order as the header written by init().
            output.setInt(getLastProcessed().getId());
            if (!onlyDiss) {
                output.setFloat(res.minDist);
                output.setInt(res.mostSimilar);
                output.setInt(res.similarCount);
                if (writeStatsToOutput) {
                    output.setFloat(res.avgDist);
                    output.setFloat(res.maxDist);
                }
                for (int i = 0; listSimilar && i < neighbors.size(); i++) {
                    output.setInt(((MDSet)neighbors.get(i)).getId());
                }
            }
            output.writeln();
        }
        // The overall average is the sum over all pairs divided by size1 * size2. For example, 2
        // and 3 elements with a sum of 3.0 give 0.5. The float cast keeps the product from
        // overflowing int.
        if (statsNeeded) {
            statStream.println("minD\tavgD\tmaxD" + lineSep + allRes.minDist + "\t"
                    + allRes.avgDist / ((float)set1.size() * set2.size()) + "\t" + allRes.maxDist);
        }
    }

	public static void main(String[] args) {
		ConnectionHandler conh = null;
		Properties p = new Properties();
		Compare cp = new Compare();
		SettingsHandler settingsHandler = null;
		// When the settings cannot be read, p stays empty and only command-line values apply.
		try {
			settingsHandler = new SettingsHandler();
			p = settingsHandler.getSettings();
		} catch (IOException exc) {
			// Unable to read settings. No effect.
		}
		CLQ clq = new CLQ(args, p);
		try {
			// help param:
			CLQ.Parameter help = clq.lookup("-h", "--help", "", 1, false, false);
			if (help != null) {
				System.out.println(helptext);
				return;
			}
			CLQ.Parameter inputfiles = clq.lookup("-i", "--input", "", 2, false, false);
			CLQ.Parameter inputqueries = clq.lookup("-q", "--query", "", 2, false, false);
			// Mixed input: the query feeds the first set and the file the second.
			if (inputfiles != null && inputqueries != null) {
				conh = openConn(clq);
				cp.setInput1(conh, inputqueries.getString(0));
				cp.setInput2(inputfiles.getString(0));
			} else {
				inputfiles = clq.lookup("-i", "--input", "", 3, false, false);
				inputqueries = clq.lookup("-q", "--query", "", 3, false, false);
				if (inputfiles == null && inputqueries == null)	{
					throw new ArgumentException("Input not defined");
				}
				if (inputfiles != null && inputqueries != null) {
					throw new ArgumentException("Ambiguous input");
				}
				if (inputfiles != null) {
					cp.setInput1(inputfiles.getString(0));
					cp.setInput2(inputfiles.getString(1));
				} else if (inputqueries != null) {
					conh = openConn(clq);
					cp.setInput1(conh, inputqueries.getString(0));
					cp.setInput2(conh, inputqueries.getString(1));
				}
			}
			CLQ.Parameter genid = clq.lookup("-g", "--generate-id", "", 1, false, false);
			CLQ.Parameter pweights = clq.lookup("-w", "--weights", "", 2, false, false);
			float[] weights = null;
			if (pweights != null) {
				weights = parseWeights(pweights.getString());
			}
			CLQ.Parameter stat = clq.lookup("-z", "--statistics", "", 1, false, false);	
			CLQ.Parameter onlyStat = clq.lookup("-Z", "--only-statistics", "", 1, false, false);	
			CLQ.Parameter onlyDiss = clq.lookup("-y", "--only-dissimilar", "", 1, false, false);	
			// Only-dissimilar output cannot be combined with either statistics option.
			if (onlyDiss != null && (stat != null || onlyStat != null)) {
				throw new ArgumentException("Ambiguous parameters");
			}
			cp.listSimilar = clq.lookup("-L", "--list-similar", "", 1, false, false) != null;
			CLQ.Parameter diffId = clq.lookup("-D", "--different-ids", "", 1, false, false);
			CLQ.Parameter outputfile = clq.lookup("-o", "--output", "", 2, false, false);
			CLQ.Parameter outputquery = clq.lookup("-a", "--statement", "", 2, false, false);
			if (outputfile == null && outputquery == null) {
				cp.setOutput(System.out);
			} else if(outputfile != null && outputquery != null){
				throw new ArgumentException("Ambiguous output");
			} else {
				if (outputfile != null) {
					cp.setOutput(outputfile.getString());
				} else if (outputquery != null) {
					// Reuses the connection already opened for database input.
					if (conh == null) {
						conh = openConn(clq);
					}
					cp.setOutput(conh.getConnection(), outputquery.getString());
				}
			}
			CLQ.Parameter threshold = clq.lookup("-t", "--threshold", "compare.threshold", 2, false, false);
			CLQ.Parameter maxsim = clq.lookup("-c", "--max-count", "", 2, false, false);
			CLQ.Parameter ordersim = clq.lookup("-r", "--order", "", 1, false, false);
			CLQ.Parameter store = clq.lookup("-s", "--saveconf", "", 1, false, false);
			if (store != null) {
				settingsHandler.save(p);
			}
			// Must come after every lookup, or valid options would be reported as unknown.
			String s = clq.notUsed();
 			if (s != null)	{
				throw new ArgumentException("Unknown or unnecessary parameter: " + s);
			}
            // Settings are applied only after all arguments passed validation.
            cp.setWeights(weights);
			cp.setIdGeneration(genid != null);
			// The threshold defaults to 1 when neither the option nor the stored setting gives
			// one.
			cp.setThreshold(threshold == null ? 1 : (float)threshold.getDouble());
			cp.setStatNeeded(stat != null || onlyStat != null);
			cp.setOnlyStat(onlyStat != null);
			cp.setOnlyDissimilarListed(onlyDiss != null);
			// 0 lists all similar objects.
			cp.setMaxSimilar(maxsim == null ? 0 : maxsim.getInt());
			cp.setOrderSimilarObjects(ordersim != null);
			cp.setDifferentIdsOnly(diffId != null);			
			cp.writeResults();
			if (conh != null) {
				conh.getConnection().close();
			}
        }
        catch(Throwable thr) {
			// Displaying the error message:
			if (thr.getMessage() != null) {
				System.err.println("Error: " + thr.getMessage());
			} else {
				System.err.println("Unknown error");
				thr.printStackTrace();
			}
			// Any failure ends the program with exit status 1.
			System.exit(1);	
        }
    }
    

	/**
	 * Parses colon-separated weights, e.g. "1:0.5:2" gives {1.0, 0.5, 2.0}. An empty string gives
	 * null, so init() falls back to weight 1 for every type. A non-numeric token throws
	 * NumberFormatException.
	 */
	private static float[] parseWeights(String delimited) throws NumberFormatException {
		StringTokenizer st = new StringTokenizer(delimited, ":");
		int n = st.countTokens();
		if (n == 0) {
			return null;
		}
		float[] result = new float[n];
		for (int x = 0; x < n; ++x) {
			result[x] = new Float(st.nextToken()).floatValue();
		}
		return result;
	}
	
}

/*
 * Tunes the scale, asymmetry and weight parameters of one metric of one molecular descriptor so
 * that the evaluator separates a similar set of descriptor sets from a dissimilar one.
 * optimizeParameters reads both sets as array readers and takes the descriptor's shared
 * MDParameters object. It wraps them in a Problem whose flat variable vector maps onto those
 * parameters, then runs an Optimizer and writes the best vector back into the same parameters
 * object. Every call to f mutates that shared object before evaluating, so the parameters end up
 * holding the optimized values.
 */
package beldetia.descriptors;

/**
 * A utility to optimize MD metric parameters to get best small group - large
 * group classification performance.
 */
public class MDMetricOptimizer {
	
	public MDMetricOptimizer(MDHitEvaluator evaluator) {
		this.evaluator = evaluator;
	}
	
	public void optimizeParameters(int mdIndex,int metricIndex,
								   MDReader similarSet,MDReader dissimilarSet)
										throws MDReaderException {
		// A reader that is already an MDArrayReader is used as is; any other reader is wrapped so
		// both sets can be rewound with reset and scanned repeatedly during optimization.
		MDArrayReader sSet = (similarSet instanceof MDArrayReader) ?
							 (MDArrayReader) similarSet :
							 new MDArrayReader(similarSet);
		// Turns off result cloning on the reader, so later reads may hand back shared objects
		// rather than copies.
		sSet.setCloneResult(false);
		MDArrayReader dsSet = (dissimilarSet instanceof MDArrayReader) ?
							  (MDArrayReader) dissimilarSet :
							  new MDArrayReader(dissimilarSet);
		dsSet.setCloneResult(false);
		// The first set is read only to reach the descriptor's parameters; reset rewinds the
		// reader so the Problem and the evaluator start from the beginning.
		MDSet sampleMDSet = sSet.next();
		sSet.reset();
		MolecularDescriptor sampleDescriptor = sampleMDSet.getDescriptor(mdIndex);
		MDParameters params = sampleDescriptor.getParameters();
		params.setCurrentParametrizedMetric(metricIndex);
		Problem problem = new Problem(params,mdIndex,metricIndex,evaluator,sSet,dsSet);
		// With nothing enabled (not weighted, scaled or asymmetric) there is nothing to optimize,
		// and the parameters are left unchanged.
		if (problem.nVariables() != 0) {
			Optimizer optimizer = new Optimizer(problem);
			optimizer.optimize(nrOfIterations,maxErrorInF,maxErrorInX);
			problem.setParameters(optimizer.getVariables());
		}
		// Both readers are closed here, including readers the caller passed in that were already
		// MDArrayReader instances.
		sSet.close();
		dsSet.close();
	}
	
	/**
	 * Maps a flat float vector onto the parameters and scores it with the evaluator. The vector is
	 * laid out as scale factor (if scaled), then asymmetry factor (if asymmetric), then the
	 * weights.
	 */
	private class Problem implements OptimizerProblem {
		
		public Problem(MDParameters params,int mdIndex,int metricIndex,MDHitEvaluator evaluator,
					   MDArrayReader similarSet,MDArrayReader dissimilarSet) throws MDReaderException {
			this.params = params;
			this.mdIndex = mdIndex;
			this.metricIndex = metricIndex;
			this.evaluator = evaluator;
			this.similarSet = similarSet;
			this.dissimilarSet = dissimilarSet;
			MolecularDescriptor o = similarSet.next().getDescriptor(mdIndex);
			//Tricky but it works properly and return false in every other cases
			isReducedWeights = (o instanceof PharmacophoreFingerprint) && !params.isCellwiseWeights();
			if (isReducedWeights) {
				nFeatures = ((PFParameters)params).getNumberOfFeatures();
				nDistances = ((PFParameters)params).getNDists();
			}			
			similarSet.reset();			
			// Example: scaled, asymmetric and 3 weights gives nVars = 5, with index 0 the scale,
			// index 1 the asymmetry and indices 2 to 4 the weights.
			nVars = (params.isWeighted()) ? params.getNumberOfWeights() : 0;
            int nWeights = nVars; //it is needed for minvalues
			nVars += (params.isScaled()) ? 1 : 0;
			nVars += (params.isAsymmetric()) ? 1 : 0;									
			minValues = new float[nVars];
			maxValues = new float[nVars];
			isIndependent = new boolean[nVars];
			int currentIndex = 0;
			// The scale factor is searched in [1, 8] and the asymmetry factor in [0, 0.5]; both
			// are marked as independent variables.
			if (params.isScaled()) {
				minValues[currentIndex] = 1.0f;
				maxValues[currentIndex] = 8.0f;
				isIndependent[currentIndex++] = true;
			}
			if (params.isAsymmetric()) {
				minValues[currentIndex] = 0.0f;
				maxValues[currentIndex] = 0.5f;
				isIndependent[currentIndex++] = true;
			}
			// Each weight is bounded to [0, 1] and marked as not independent.
			if (params.isWeighted()) {
				for (int i = 0; i < nWeights; i++) {
					minValues[currentIndex+i] = 0.0f;
					maxValues[currentIndex+i] = 1.0f;
					isIndependent[currentIndex+i] = false;
				}
				currentIndex += nWeights;
			}
		}
		
		/**
		 * Writes the candidate vector into the shared parameters in the same order as the
		 * constructor's layout, then returns the evaluator's score for this metric on the two
		 * sets, using the outer percentage.
		 */
		public float f(float[] actualParameters) {
			int currentIndex = 0;
			if (params.isScaled()) {
				params.setScaleFactor(actualParameters[currentIndex++]);
			}
			if (params.isAsymmetric()) {
				params.setAsymmetryFactor(actualParameters[currentIndex++]);
			}			
			if (params.isWeighted()) {
				// In the reduced case the first nFeatures values become feature weights and the
				// next nDistances values become distance weights.
				if (isReducedWeights) {
					float[] featureWeights = new float[nFeatures];
					float[] distanceWeights = new float[nDistances];
					for (int f = 0; f < nFeatures; f++) {
						featureWeights[f] = actualParameters[currentIndex+f];
					}
					for (int d = 0; d < nDistances; d++) {
						distanceWeights[d] = actualParameters[currentIndex+nFeatures+d];
					}
					currentIndex += nFeatures+nDistances;
					((PFParameters)params).setWeights(featureWeights,distanceWeights);
				} else {
					float[] weights = new float[params.getNumberOfWeights()];
					for (int w = 0; w < weights.length; w++) {
						weights[w] = actualParameters[currentIndex+w];
					}
					currentIndex += weights.length;
					params.setWeights(weights);
				}				
			}							
			float toReturn = 0.0f;
			try {
				toReturn = evaluator.evaluateByMetric(mdIndex,metricIndex,percentage,similarSet,dissimilarSet);
			} catch (MDReaderException crde) {
				System.out.println("Unexpected MDReaderException in MDMetricWeightGenerator.");
		  		System.exit(1);
			}
			return toReturn;
		}
		
		public int nVariables() {
			return nVars;
		}

		public float variableMinValue(int i) {			
			return minValues[i];
		}

		public float variableMaxValue(int i) {			
			return maxValues[i];
		}

		public boolean isIndependentVariable(int i) {			
			return isIndependent[i];
		}	
		
		/**
		 * Applies the final optimizer vector with the same layout and unpacking as f, but without
		 * evaluating.
		 */
		public void setParameters(float[] parameters) {
			int currentIndex = 0;
			if (params.isScaled()) {
				params.setScaleFactor(parameters[currentIndex++]);
			}
			if (params.isAsymmetric()) {
				params.setAsymmetryFactor(parameters[currentIndex++]);
			}			
			if (params.isWeighted()) {
				if (isReducedWeights) {
					float[] featureWeights = new float[nFeatures];
					float[] distanceWeights = new float[nDistances];
					for (int f = 0; f < nFeatures; f++) {
						featureWeights[f] = parameters[currentIndex+f];
					}
					for (int d = 0; d < nDistances; d++) {
						distanceWeights[d] = parameters[currentIndex+nFeatures+d];
					}
					currentIndex += nFeatures+nDistances;
					((PFParameters)params).setWeights(featureWeights,distanceWeights);
				} else {
					float[] weights = new float[params.getNumberOfWeights()];
					for (int w = 0; w < weights.length; w++) {
						weights[w] = parameters[currentIndex+w];
					}
					currentIndex += weights.length;
					params.setWeights(weights);
				}				
			}
		}
		
		
		private MDParameters params = null;
		private boolean isReducedWeights = false;
		private PharmacophoreFingerprint pfp = null;
		private PFParameters p = null;
		private int nFeatures = 0;
		private int nDistances = 0;
		private int mdIndex = 0;
		private int metricIndex = 0;
		private int nVars = 0;
		private float[] minValues = null;
		private float[] maxValues = null;
		private boolean[] isIndependent = null;
		private MDHitEvaluator evaluator = null;
		private MDReader similarSet = null;
		private MDReader dissimilarSet = null;		
	}
	
	private MDSimilarity similarity = null;	
	private MDHitEvaluator evaluator = null;
	
	/**
	 * These values are passed unchanged to Optimizer.optimize as the iteration count and the
	 * tolerances on the function value and on the variables.
	 */
	public int nrOfIterations = 100;
	public float maxErrorInF = 0.05f;
	public float maxErrorInX = 0.05f;
	/**
	 * Passed to evaluateByMetric on every evaluation of f.
	 */
	public float percentage = 80.0f;	
}

/*
 * Plain stand-in for the 3D alignment engine's accuracy setting. In the stand-in it sets
 * how hard the rigid superposition searches (see PairwiseComparison): FAST tries the
 * principal-axis orientations only, NORMAL refines the best of them by a local search,
 * ACCURATE also starts from random orientations and searches longer.
 */
package beldetia.marvin.alignment;

public enum AlignmentAccuracyMode {
    FAST, NORMAL, ACCURATE
}

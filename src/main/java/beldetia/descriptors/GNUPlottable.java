/*
 * Exposes values for pairs of features over a distance range at a fixed resolution, for plotting.
 */
package beldetia.descriptors;

public interface GNUPlottable {
    public float getMaxDist();
    public float getMinDist();
    public float getResolution();
    public int getNumberOfFeatures();
    public String getSymbol(int featureIx);
    public float get(int fa, int fb, float dist);
}

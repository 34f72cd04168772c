/*
 * Builds an element-wise average of descriptor sets. The first component added fixes the template
 * and seeds running float sums, and later components are added into those sums. generate divides a
 * copy of each sum by the number of components.
 */
package beldetia.descriptors;

public class MDAvgHypothesisGenerator implements MDHypothesisGenerator {


    private MDSet hypothesisMD=null;

    private float[][] floatHypothesis;

    private int nComponents=0;

    public void add(MDSet hypothesisComponent){

        if(hypothesisMD==null){
            hypothesisMD=new MDSet(hypothesisComponent);
            floatHypothesis=new float[hypothesisMD.size()][];
            for(int i=0;i<hypothesisMD.size();i++){
                floatHypothesis[i]=hypothesisMD.getDescriptor(i).toFloatArray();
            }
            nComponents++;
            return;
        }

        // Sums are indexed by the first component's descriptor count and array lengths, so later
        // components are read only up to those sizes.
        for(int i=0;i<floatHypothesis.length;i++){
            addDescriptors(
                    floatHypothesis[i],
                    hypothesisComponent.getDescriptor(i).toFloatArray());
        }

        nComponents++;
    }


    public MDSet generate(){
        if(hypothesisMD==null)throw new RuntimeException("Bad usage. No components "+
                "have been added yet.");

        MDSet toReturn=new MDSet(hypothesisMD);
        for(int d = 0; d < floatHypothesis.length; d++) {
            // Cloning leaves the running sum intact, so more components can still be added and
            // generate called again; for example, sums 6 and 9 over 3 components give 2 and 3.
            float[] average = floatHypothesis[d].clone();
            scaleDescriptor(average,nComponents);
            toReturn.getDescriptor(d).fromFloatArray(average);
        }
        return toReturn;
    }

    public String getTypeName(){
        return "Average";
    }




    private void addDescriptors(float[] addTo,float[] addIt){
        for(int i=0;i<addTo.length;i++){
            addTo[i]+=addIt[i];
        }
    }

    private void scaleDescriptor(float[] descr,float scale){
        for(int i=0;i<descr.length;i++){
            descr[i]/=scale;
        }
    }


}

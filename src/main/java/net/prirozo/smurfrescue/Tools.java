/*
 * Static helpers for density conversion and for picking view ids not yet used in a view tree.
 */
package net.prirozo.smurfrescue;

import android.content.Context;
import android.view.View;

import java.util.Vector;

public class Tools {
    static float pixelCoefficient;
    Vector<Integer> widgetIds;
    public static void init(Context context){
        pixelCoefficient = context.getResources().getDisplayMetrics().density;
    }
    public static float dipToPixel(float dipValue) {
        // Adds 0.5 so that a later int cast rounds; before init the density is 0 and this yields
        // 0.5.
        return (pixelCoefficient * dipValue + 0.5f);
    }

    public static float pixelToDip(float pixelValue) {
        return (pixelValue /pixelCoefficient + 0.5f) ;
    }

    public static int findUniqueId(View parent, Vector<Integer> uniqueIds){
        // Counts up from 1 and returns the first id found neither in the parent's tree nor in
        // uniqueIds, adding it to uniqueIds so that later calls skip it.
        int i=0;

        while(true){
            i++;
            if(parent.findViewById(i)==null){
                if(!uniqueIds.contains(i)){
                    uniqueIds.add(i);
                    return i;
                }

            }
        }
    }
}

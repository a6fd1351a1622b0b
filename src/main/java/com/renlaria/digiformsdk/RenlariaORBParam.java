/*
 * Plain holder of feature settings whose constructor sets defaults such as 5000 features over 8
 * levels scaled by 1.1; callers overwrite the public fields after construction.
 */
package com.renlaria.digiformsdk;

public class RenlariaORBParam {
    public int nfeatures;
    public float scaleFactor;
    public int nlevels;
    public int edgeThreshold;
    public int firstLevel;
    public int WTA_K;
    public int scoreType;
    public int patchSize;
    public int fastThreshold;

    /**
     * RenlariaParam uses two of these and lowers the descriptor extractor's nfeatures to 1000.
     */
    public RenlariaORBParam(){
        nfeatures = 5000;
        scaleFactor = 1.1f;
        nlevels = 8;
        edgeThreshold = 0;
        firstLevel = 0;
        WTA_K = 2;
        scoreType = 0;
        patchSize = 31;
        fastThreshold = 10;
    }
}

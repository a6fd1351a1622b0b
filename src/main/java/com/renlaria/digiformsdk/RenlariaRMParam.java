/*
 * Holds matcher settings defaulting to ratio 1.0, confidence 0.99, distance 3 and refineF on.
 */
package com.renlaria.digiformsdk;

public class RenlariaRMParam {
    public float ratio;
    public boolean refineF;
    public float confidence;
    public float distance;

    public RenlariaRMParam() {
        ratio = 1.0f;
        refineF = true;
        confidence = 0.99f;
        distance = 3;
    }
}

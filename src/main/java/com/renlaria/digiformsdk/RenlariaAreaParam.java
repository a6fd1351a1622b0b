package com.renlaria.digiformsdk;

/**
 * Each RenlariaParam builds its own instance, with detection off.
 */
public class RenlariaAreaParam {
    public boolean autoDetection;
    public String areadef;
    public String areares;

    public RenlariaAreaParam(){
        autoDetection = false;
        areadef = "";
        areares = "";
    }

}

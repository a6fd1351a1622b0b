package com.renlaria.digiformsdk;

public class RenlariaSignatureParam {
    public boolean autoDetection;
    public String signaturedef;
    public String signatureres;

    /**
     * Each RenlariaParam builds its own instance, with detection off.
     */
    public RenlariaSignatureParam(){
        autoDetection = false;
        signaturedef = "";
        signatureres = "";
    }

}

/*
 * Holds an optional alert's texts; off by default, with an OK positive label and no negative
 * label.
 */
package com.renlaria.digiformsdk;

public class RenlariaScanAlert {
    public boolean active;
    public String title;
    public String message;
    public String positiveLabel;
    public String negativeLabel;

    public RenlariaScanAlert() {
        active = false;
        title = "";
        message = "";
        positiveLabel = "OK";
        negativeLabel = null;
    }
}

/*
 * PermissionsGranted gets true only when camera and both storage permissions are held, or at once
 * below API 23.
 */
package com.renlaria.digiformsdk;

/**
 * The SDK calls these on param.renlariaSDKInterface.
 */
public interface RenlariaSDKInterface {
    int ScanSaved(int pageNo, String result);

    void ScanCompleted(int exitCode);

    void PermissionsGranted(boolean granted);

    void ScanAlertCompleted(int index, boolean positive);

    void LiveViewInit(int pageNo);

}

package com.lorsavan.systemnetstatus;

/**
 * JNI bindings. Calls throw UnsatisfiedLinkError until the matching native library is loaded.
 */
public class nativeGeodesyMethods {
    /**
     * Output fields shared by one instance, so each call overwrites the previous results.
     */
    public double dval1 = 0;
    public double dval2 = 0;
    public double dval3 = 0;

    public native int getCitySK(double lat, double lon); // get city sk by LatLon [Ukraine]
    public native int getMSK(double lat, double lon);
    public native double getL0onUCS2K(double lat, double lon);
    public native void UCS2KtoWGS84(double X, double Y, double L0); // convert to WGS84 from UCS2K [Ukraine]
    // UCS2KtoWGS84 set results to dval1 (X), dval2 (Y), dval3 (Height)
    public native double inverseQuick(double lat0, double lon0, double lat1, double lon1);
    public native String reverseEllipsoidProblem(double lat0, double lon0, double lat1, double lon1);

    public native void projprojEquirectangular(double lat1, double lon1);
}

/*
 * JNI library nativeGeodesy-lib: the native methods of nativeGeodesyMethods that the app calls.
 * Angles come in degrees, distances go out in metres, on the WGS84 ellipsoid.
 * UCS2KtoWGS84 is called by nothing and has no body here.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>

#define WGS84_A 6378137.0
#define WGS84_F (1.0 / 298.257223563)
#define MEAN_R 6371008.8
#define RAD (M_PI / 180.0)

/* Great-circle distance (haversine) on the mean sphere. */
static double haversine(double lat0, double lon0, double lat1, double lon1) {
    double sdlat = sin((lat1 - lat0) * RAD / 2), sdlon = sin((lon1 - lon0) * RAD / 2);
    double h = sdlat * sdlat + cos(lat0 * RAD) * cos(lat1 * RAD) * sdlon * sdlon;
    return 2 * MEAN_R * asin(sqrt(h > 1 ? 1 : h));
}

/* Vincenty's inverse formula; near-antipodal points where it does not converge get the haversine. */
static double vincenty(double lat0, double lon0, double lat1, double lon1) {
    const double a = WGS84_A, f = WGS84_F, b = a * (1 - f);
    double L = (lon1 - lon0) * RAD, lambda = L, lambdaP;
    double U1 = atan((1 - f) * tan(lat0 * RAD)), U2 = atan((1 - f) * tan(lat1 * RAD));
    double sinU1 = sin(U1), cosU1 = cos(U1), sinU2 = sin(U2), cosU2 = cos(U2);
    double sinSigma, cosSigma, sigma, cosSqAlpha, cos2SigmaM;
    int iter = 0;
    do {
        double sinLambda = sin(lambda), cosLambda = cos(lambda), sinAlpha, C;
        sinSigma = sqrt(pow(cosU2 * sinLambda, 2) + pow(cosU1 * sinU2 - sinU1 * cosU2 * cosLambda, 2));
        if (sinSigma == 0) return 0; /* same point */
        cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
        sigma = atan2(sinSigma, cosSigma);
        sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
        cosSqAlpha = 1 - sinAlpha * sinAlpha;
        cos2SigmaM = cosSqAlpha != 0 ? cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha : 0; /* equatorial line */
        C = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));
        lambdaP = lambda;
        lambda = L + (1 - C) * f * sinAlpha
                 * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
    } while (fabs(lambda - lambdaP) > 1e-12 && ++iter < 200);
    if (iter >= 200) return haversine(lat0, lon0, lat1, lon1);

    double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
    double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
    double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
    double deltaSigma = B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                        - B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
    return b * A * (sigma - deltaSigma);
}

JNIEXPORT jdouble JNICALL Java_com_lorsavan_systemnetstatus_nativeGeodesyMethods_inverseQuick(
        JNIEnv *env, jobject obj, jdouble lat0, jdouble lon0, jdouble lat1, jdouble lon1) {
    return haversine(lat0, lon0, lat1, lon1);
}

/* Metres with three decimals and a '.' separator whatever the C locale is. */
JNIEXPORT jstring JNICALL Java_com_lorsavan_systemnetstatus_nativeGeodesyMethods_reverseEllipsoidProblem(
        JNIEnv *env, jobject obj, jdouble lat0, jdouble lon0, jdouble lat1, jdouble lon1) {
    char buf[32];
    long long mm = llround(vincenty(lat0, lon0, lat1, lon1) * 1000);
    snprintf(buf, sizeof buf, "%lld.%03lld", mm / 1000, mm % 1000);
    return (*env)->NewStringUTF(env, buf);
}

/*
 * Equirectangular projection: northing into dval1, easting into dval2, in metres.
 * Offsets are only right near the reference latitude, so the first call on an instance fixes it
 * (kept in dval3, 0 = not yet set) and later calls on that instance reuse it: the difference of
 * two nearby points projected by one instance is then the true north/east offset on WGS84.
 */
JNIEXPORT void JNICALL Java_com_lorsavan_systemnetstatus_nativeGeodesyMethods_projprojEquirectangular(
        JNIEnv *env, jobject obj, jdouble lat, jdouble lon) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f1 = (*env)->GetFieldID(env, cls, "dval1", "D");
    jfieldID f2 = (*env)->GetFieldID(env, cls, "dval2", "D");
    jfieldID f3 = (*env)->GetFieldID(env, cls, "dval3", "D");
    double lat0 = (*env)->GetDoubleField(env, obj, f3);
    if (lat0 == 0) {
        lat0 = lat;
        (*env)->SetDoubleField(env, obj, f3, lat0);
    }
    double e2 = WGS84_F * (2 - WGS84_F), s = sin(lat0 * RAD), w = sqrt(1 - e2 * s * s);
    double rMeridian = WGS84_A * (1 - e2) / (w * w * w), rPrimeVertical = WGS84_A / w;
    (*env)->SetDoubleField(env, obj, f1, rMeridian * lat * RAD);
    (*env)->SetDoubleField(env, obj, f2, rPrimeVertical * cos(lat0 * RAD) * lon * RAD);
}

/* Central meridian of the 6-degree Gauss-Kruger zone holding the point. */
JNIEXPORT jdouble JNICALL Java_com_lorsavan_systemnetstatus_nativeGeodesyMethods_getL0onUCS2K(
        JNIEnv *env, jobject obj, jdouble lat, jdouble lon) {
    return (floor(lon / 6) + 1) * 6 - 3;
}

/*
 * Plain stand-in for the region boundaries: inside Ukraine's rough lat/lon extent the MSK is the
 * two-digit code of the region whose administrative centre is nearest (Kyiv city within 20 km of
 * its centre); the city systems are circles around Kharkiv and Kremenchuk.
 */
static const struct { int code; double lat, lon; } CENTRES[] = {
    {5, 49.2331, 28.4682},  {7, 50.7472, 25.3254},  {12, 48.4647, 35.0462}, {14, 48.0159, 37.8028},
    {18, 50.2547, 28.6587}, {21, 48.6208, 22.2879}, {23, 47.8388, 35.1396}, {26, 48.9226, 24.7111},
    {32, 50.4501, 30.5234}, {35, 48.5079, 32.2623}, {44, 48.5740, 39.3078}, {46, 49.8397, 24.0297},
    {48, 46.9750, 31.9946}, {51, 46.4825, 30.7233}, {53, 49.5883, 34.5514}, {56, 50.6199, 26.2516},
    {59, 50.9077, 34.7981}, {61, 49.5535, 25.5948}, {63, 49.9935, 36.2304}, {65, 46.6354, 32.6169},
    {68, 49.4229, 26.9871}, {71, 49.4444, 32.0598}, {73, 48.2921, 25.9358}, {74, 51.4982, 31.2893},
    {1, 44.9521, 34.1024},
};

JNIEXPORT jint JNICALL Java_com_lorsavan_systemnetstatus_nativeGeodesyMethods_getMSK(
        JNIEnv *env, jobject obj, jdouble lat, jdouble lon) {
    if (lat < 44.3 || lat > 52.4 || lon < 22.1 || lon > 40.3) return 0;
    if (haversine(lat, lon, 50.4501, 30.5234) < 20000) return 80;
    int best = 0;
    double bestDist = INFINITY;
    for (size_t i = 0; i < sizeof CENTRES / sizeof CENTRES[0]; i++) {
        double d = haversine(lat, lon, CENTRES[i].lat, CENTRES[i].lon);
        if (d < bestDist) {
            bestDist = d;
            best = CENTRES[i].code;
        }
    }
    return best;
}

JNIEXPORT jint JNICALL Java_com_lorsavan_systemnetstatus_nativeGeodesyMethods_getCitySK(
        JNIEnv *env, jobject obj, jdouble lat, jdouble lon) {
    if (haversine(lat, lon, 49.9935, 36.2304) < 25000) return 1;
    if (haversine(lat, lon, 49.0659, 33.4204) < 15000) return 2;
    return 0;
}

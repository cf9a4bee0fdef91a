/*
 * Checks the native geodesy methods against fixed coordinates. It covers the ellipsoid and quick
 * distances, a projection that returns its results in the dval1 and dval2 fields, and the lookups
 * of regional coordinate systems and the zone meridian. The library is loaded once, through
 * MainActivity's class initializer, before any test runs.
 */
package com.lorsavan.systemnetstatus;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native library nativeGeodesy-lib, loaded as the app loads it (MainActivity's static initializer). */
@RunWith(RobolectricTestRunner.class)
public class GeodesyTest {
    private final nativeGeodesyMethods geodesy = new nativeGeodesyMethods();

    @BeforeClass
    public static void loadLibrary() throws Exception {
        // Class.forName with initialize set to true runs MainActivity's static initializer without
        // creating an activity.
        Class.forName(MainActivity.class.getName(), true, MainActivity.class.getClassLoader());
    }

    @Test
    public void ellipsoidDistanceKyivKharkivAndZeroForTheSamePoint() {
        assertEquals(410332.279, Double.valueOf(geodesy.reverseEllipsoidProblem(50.4501, 30.5234, 49.9935, 36.2304)), 1.0);
        assertEquals(0.0, Double.valueOf(geodesy.reverseEllipsoidProblem(50.0, 36.0, 50.0, 36.0)), 0.0);
        assertEquals(0.0, geodesy.inverseQuick(50.0, 36.0, 50.0, 36.0), 0.0);
        // about 111.2 m for 0.001 degree of latitude
        assertEquals(111.2, geodesy.inverseQuick(50.0, 36.0, 50.001, 36.0), 0.5);
    }

    @Test
    public void projectedOffsetsPointNorthAndEastWithTheirSize() {
        // DialogPost projects the monument, then the device, with one object and subtracts.
        geodesy.projprojEquirectangular(50.001, 36.001);
        // Each projection call overwrites dval1 and dval2 with northing and easting, so the
        // monument's values are copied out before the second call.
        double monN = geodesy.dval1, monE = geodesy.dval2;
        geodesy.projprojEquirectangular(50.0, 36.0);
        assertEquals(111.2, monN - geodesy.dval1, 0.5);
        // The east offset is smaller than the north one because longitude degrees shrink with
        // latitude. For example, 0.001 degree is about 111.3 m × cos 50°, which is about 71.6 m.
        assertEquals(71.7, monE - geodesy.dval2, 0.5);
    }

    @Test
    public void regionSystemsAndZoneMeridian() {
        assertEquals(63, geodesy.getMSK(49.9935, 36.2304));
        assertEquals(1, geodesy.getCitySK(49.9935, 36.2304));
        assertEquals(2, geodesy.getCitySK(49.0658, 33.4100));
        // A result of 0 means no system applies, as for these coordinates outside the region here
        // and for Kyiv's city system below.
        assertEquals(0, geodesy.getMSK(52.2297, 21.0122));
        assertEquals(0, geodesy.getCitySK(50.4501, 30.5234));
        assertEquals(39.0, geodesy.getL0onUCS2K(49.9935, 36.2304), 0.0);
    }
}

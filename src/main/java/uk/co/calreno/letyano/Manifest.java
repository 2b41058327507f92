/*
 * Holds a single permission name string constant under a nested permission class.
 */
package uk.co.calreno.letyano;

public final class Manifest {


    public static final class permission {
        public static final String MAPS_RECEIVE = "com.VertexVerveInc.GPSLocator.permission.MAPS_RECEIVE";
    }

}

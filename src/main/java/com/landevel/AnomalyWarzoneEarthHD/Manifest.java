/*
 * Holds the permission name guarding this package's cloud-to-device messages.
 */
package com.landevel.AnomalyWarzoneEarthHD;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.landevel.AnomalyWarzoneEarthHD.permission.C2D_MESSAGE";
    }
}

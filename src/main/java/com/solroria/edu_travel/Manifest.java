/*
 * Exposes the app's custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.solroria.edu_travel;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.solroria.edu_travel.permission.C2D_MESSAGE";
    }
}

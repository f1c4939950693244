/*
 * Holds the app's custom permission name as a string constant.
 */
package com.evtalor.mypizzaplace;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.evtalor.mypizzaplace.permission.C2D_MESSAGE";
    }
}

/*
 * Holds this app's C2D_MESSAGE permission name as a constant.
 */
package org.zalreria.nasimekaramat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.zalreria.nasimekaramat.permission.C2D_MESSAGE";
    }
}

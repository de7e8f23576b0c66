package com.melrolia.C2DMProxy_Infocus;

public final class Manifest {
    public static final class permission {
        /**
         * Strings must match the manifest's declared permission names exactly.
         */
        public static final String C2D_MESSAGE="com.melrolia.C2DMProxy.permission.C2D_MESSAGE";
        public static final String GET_PASSWORD="com.melrolia.C2DMProxy.permission.GET_PASSWORD";
    }
}

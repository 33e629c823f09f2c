package com.pellano.bushimoplugin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Generated permission name. Keep it matched to the manifest declaration.
         */
        public static final String C2D_MESSAGE="com.pellano.bushimoplugin.android.permission.C2D_MESSAGE";
    }
}

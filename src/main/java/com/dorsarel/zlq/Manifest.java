package com.dorsarel.zlq;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Generated from the manifest's permission; change the manifest, not this.
         */
        public static final String PUSH="com.dorsarel.zlq.permission.PUSH";
    }
}

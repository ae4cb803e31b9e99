/*
 * Declares two custom permission name strings as constants, grouped under a nested permission
 * class.
 */
package com.nornezo.hdnews;

/**
 * 权限列表
 */
public final class Manifest {
    public static final class permission {
        public static final String WRITE_LOCAL_DB = "com.android.buriedpoint.api.permissions.WRITE_LOCAL_DB";
        public static final String READ_LOCAL_DB = "com.android.buriedpoint.api.permissions.READ_LOCAL_DB";
    }
}

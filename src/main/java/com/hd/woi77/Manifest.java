/*
 * Permission name strings kept as constants in a nested permission class for lookup in code.
 */
package com.hd.woi77;

public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
		public static final String GetuiService="getui.permission.GetuiService";
    }
}

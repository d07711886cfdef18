/*
 * Holds custom permission name strings as constants in a nested permission class, so code can
 * refer to them by name instead of literal strings.
 */
package com.tencent.egame;

public final class Manifest {
	public static final class permission {
        public static final String TMF_SHARK = "com.tencent.egame.permission.TMF_SHARK";

        public static final String MESSAGE = "com.tencent.egame.push.permission.MESSAGE";
        public static final String XGPUSH_RECEIVE = "com.tencent.egame.permission.XGPUSH_RECEIVE";
        public static final String C2D_MESSAGE = "com.tencent.egame.permission.C2D_MESSAGE";
	}
}

/*
 * Holds this package's custom permission names as string constants in a nested permission class.
 */
package com.bririra.shursave;

/**
 * Permission names for the com.bririra.shursave package.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.bririra.shursave.permission.C2D_MESSAGE";
		public static final String UA_DATA="com.bririra.shursave.permission.UA_DATA";
	}
}

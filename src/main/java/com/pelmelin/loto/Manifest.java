/*
 * Exposes one permission name string as a compile-time constant for reuse.
 */
package com.pelmelin.loto;

public final class Manifest {
	public static final class permission {
		public final static String C2D_MESSAGE="com.pelmelin.loto.permission.C2D_MESSAGE";
	}
}

/*
 * Holds the C2D_MESSAGE permission name as a compile-time constant.
 */
package com.zaldetia.livewallpaper;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zaldetia.livewallpaper.permission.C2D_MESSAGE";
    }
}

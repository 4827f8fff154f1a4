/*
 * Stand-in for the GL engine's device check (the engine is a renderer and a camera device, not
 * rebuilt here).
 */
package com.elvaren.android.engine.base.device;

/** Tells devices that should be spared the heaviest work apart. */
public final class DeviceCapability {

    private static final long LOW_END_HEAP_BYTES = 192L * 1024 * 1024;

    private DeviceCapability() {
    }

    /** True with a heap limit under 192 MB or fewer than four processor cores. */
    public static boolean isLowEnd() {
        return Runtime.getRuntime().maxMemory() < LOW_END_HEAP_BYTES
                || Runtime.getRuntime().availableProcessors() < 4;
    }
}

// Stand-in for the sing-box VPN core library (libbox), which cannot be had here: only what
// LibboxSingBoxRuntime calls by reflection and what this stand-in calls back. Not the real core.
package io.nekohasekai.libbox;

/** The core's calls back to the app; this stand-in makes none. */
public interface CommandServerHandler {
}

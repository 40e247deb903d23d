// Stand-in for the sing-box VPN core library (libbox), which cannot be had here: only what
// LibboxSingBoxRuntime calls by reflection and what this stand-in calls back. Not the real core.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained);
}

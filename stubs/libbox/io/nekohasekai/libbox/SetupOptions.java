// Stand-in for the sing-box VPN core library (libbox), which cannot be had here: only what
// LibboxSingBoxRuntime calls by reflection and what this stand-in calls back. Not the real core.
package io.nekohasekai.libbox;

public final class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;
    boolean debug;
    long logMaxLines;

    public void setBasePath(String value) { basePath = value; }
    public void setWorkingPath(String value) { workingPath = value; }
    public void setTempPath(String value) { tempPath = value; }
    public void setDebug(boolean value) { debug = value; }
    public void setLogMaxLines(long value) { logMaxLines = value; }
}

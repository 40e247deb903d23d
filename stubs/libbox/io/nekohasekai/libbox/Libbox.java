// Stand-in for the sing-box VPN core library (libbox), which cannot be had here: only what
// LibboxSingBoxRuntime calls by reflection and what this stand-in calls back. Not the real core.
package io.nekohasekai.libbox;

public final class Libbox {
    public static final int InterfaceTypeWIFI = 0;
    public static final int InterfaceTypeCellular = 1;
    public static final int InterfaceTypeEthernet = 2;
    public static final int InterfaceTypeOther = 3;

    static SetupOptions setupOptions;
    static String locale;

    private Libbox() {}

    public static void setup(SetupOptions options) {
        setupOptions = options;
    }

    public static void setLocale(String value) {
        locale = value;
    }
}

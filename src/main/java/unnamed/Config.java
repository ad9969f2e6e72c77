package unnamed;

public final class Config {
    public static String savedData = "";
    public static int rate = 10;
    public static boolean enabled;
    public static String prefix = "", separator = "", tail = "", code = "";

    public static void load() {
    }

    public static String formatPrice(boolean b) {
        return "";
    }

    public static String suffix() {
        return "";
    }
}

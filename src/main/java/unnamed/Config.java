package unnamed;

/**
 * Settings of the SMS billing, read once at start from /billing.txt: "key=value" lines. They only
 * build the price text and the message body that GameWorld2.sendSms hands to the gateway.
 */
public final class Config {
    public static String savedData = "";
    /** Price multiplier in tenths (10 = x1). */
    public static int rate = 10;
    public static boolean enabled;
    public static String prefix = "";
    public static String separator = "";
    public static String tail = "";
    public static String code = "";
    private static String currency = "";
    private static String channel = "";

    public static void load() {
        String[] lines = TextUtil.readLines("/billing.txt");
        for (int i = 0; i < lines.length; i++) {
            // Each line needs an '='; without one, substring throws. Unknown keys are ignored.
            int eq = lines[i].indexOf('=');
            String k = lines[i].substring(0, eq);
            String v = lines[i].substring(eq + 1);
            if (k.equals("code")) {
                code = v;
            } else if (k.equals("prefix")) {
                prefix = v;
            } else if (k.equals("separator")) {
                separator = v;
            } else if (k.equals("tail")) {
                tail = v;
            } else if (k.equals("rate")) {
                // A rate that is not a whole number throws NumberFormatException.
                rate = Integer.parseInt(v);
            } else if (k.equals("enabled")) {
                // Anything but exactly "true" turns billing off.
                enabled = v.equals("true");
            } else if (k.equals("currency")) {
                currency = v;
            } else if (k.equals("channel")) {
                channel = v;
            }
        }
    }

    /** The price of one message, e.g. "2元"; with the flag, also the rate note. */
    public static String formatPrice(boolean withRate) {
        // The rate is in tenths: 10 gives "1", 20 gives "2" and 25 gives "2.5", each followed by
        // the currency.
        String p = rate / 10 + (rate % 10 != 0 ? "." + rate % 10 : "") + currency;
        return withRate ? p + "/条" : p;
    }

    public static String suffix() {
        return channel;
    }
}

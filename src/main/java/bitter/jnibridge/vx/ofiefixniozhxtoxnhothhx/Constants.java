/*
 * Six public int constants with no behaviour attached; as static final primitives, their values
 * are inlined into any code that reads them.
 */
package bitter.jnibridge.vx.ofiefixniozhxtoxnhothhx;

public final class Constants {
    public static final int CONSTANT_1 = -589708955;
    public static final int CONSTANT_2 = -1092051463;
    public static final int CONSTANT_3 = 1323958153;
    public static final int CONSTANT_4 = -832466113;
    public static final int CONSTANT_5 = 625863149;
    public static final int CONSTANT_6 = 462603790;
}

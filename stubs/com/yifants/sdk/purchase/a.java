// Stand-in for the Yifan purchase SDK (com.yifants.sdk.purchase): only the members the billing code calls.
// Keeps the two settings the billing code passes at start.
package com.yifants.sdk.purchase;

public final class a {
    static boolean flag;
    static int number;

    public static void d(boolean value) {
        flag = value;
    }

    public static void e(int value) {
        number = value;
    }
}

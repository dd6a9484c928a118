// Stand-in for the Yifan purchase SDK (com.yifants.sdk.purchase): only the members the billing code calls.
// s() takes a purchase report; with nothing to send it to, the purchase is handed to the
// registered listener's b() on the main thread, or to a() with -1 when h() was never called.
package com.yifants.sdk.purchase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class b_2 {

    public interface g {
        void a(int code, GooglePurchase purchase);

        void b(GooglePurchase purchase);
    }

    private static final b_2 instance = new b_2();

    public static b_2 g() {
        return instance;
    }

    private Context context;
    private g listener;

    public void h(Context context) {
        this.context = context.getApplicationContext();
    }

    public void n(g listener) {
        this.listener = listener;
    }

    public void s(String type, String productId, String price, long priceMicros, String currency,
                  String orderId, String token, long purchaseTime, Object extra) {
        g l = listener;
        if (l == null) return;
        GooglePurchase purchase = new GooglePurchase(type, productId, orderId, purchaseTime);
        boolean started = context != null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (started) l.b(purchase);
            else l.a(-1, purchase);
        });
    }
}

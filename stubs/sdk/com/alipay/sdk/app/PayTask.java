// Stand-in for the Alipay SDK's PayTask together with the Alipay cashier it opens. payV2 answers
// an app-pay order string with the cashier's result map; nobody pays here, so by default the
// payment is cancelled (resultStatus "6001").
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class PayTask {
    /**
     * How the stand-in cashier answers an order string: the resultStatus of its result map. The
     * default is the user cancelling; a test may replace it.
     */
    public static Function<String, String> payAnswer = orderString -> "6001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Blocks like the real call; the app runs it off the main thread. */
    public Map<String, String> payV2(String orderString, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", payAnswer.apply(orderString));
        result.put("result", "");
        result.put("memo", "");
        return result;
    }
}

/*
 * Runs two payments through AlipayUtils and waits for the toast each answer brings, the first with
 * an answer queued by PayTask.setNextResult, then checks PayResult's parsing of values that hold
 * separators.
 */
package com.seltedor;

import static com.seltedor.TestApp.launch;
import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.AlipayUtils;
import com.alipay.sdk.pay.PayResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Alipay's answer, parsed by PayResult and shown as a toast. */
@RunWith(RobolectricTestRunner.class)
public class AlipayTest {
    /**
     * Polls at most 200 times, 25 ms apart, about 5 s, running the main looper each round because
     * the toast is posted there.
     */
    private static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(25);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void paidAndUnpaidAnswersAreToasted() throws Throwable {
        launch();
        PayTask.setNextResult("resultStatus={9000};memo={};result={partner=\"2088\"&success=\"true\"}");
        AlipayUtils.pay("partner=\"2088\"&out_trade_no=\"42\"", "a+b/c=");
        assertEquals("支付成功", awaitToast());

        ShadowToast.reset();
        AlipayUtils.pay("partner=\"2088\"&out_trade_no=\"43\"", "a+b/c=");
        // No answer is queued before this second pay, and it must toast a cancel.
        assertEquals("支付取消", awaitToast());
    }

    @Test
    public void payResultReadsValuesThatHoldSeparators() {
        // Trace: memo's value "处理中;稍后}" ends only at the "}" before ";result={", and result's
        // value runs to the end because ";b=2" lacks "={".
        PayResult result = new PayResult("resultStatus={8000};memo={处理中;稍后}};result={a={1};b=2}");
        assertEquals("8000", result.getResultStatus());
        assertEquals("a={1};b=2", result.getResult());
        // Without a resultStatus key the field keeps its initial "".
        assertEquals("", new PayResult("memo={}").getResultStatus());
    }
}

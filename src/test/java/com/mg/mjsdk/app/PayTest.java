/*
 * Covers payment requested by the page and vivo's missed orders. The SDK posts /order/sdkPay, pays
 * vivo through payV2 using the server's order number and signature, and polls
 * /order/payResultAction. It reports the vivo transaction complete only after the server says the
 * order is paid. VivoUnionSDK.cashier chooses vivo's pay result; without an override the payment
 * ends as cancelled, as the cancel test shows.
 */
package com.mg.mjsdk.app;

import static com.mg.mjsdk.Pump.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mg.mjsdk.MainActivity;
import com.mg.mjsdk.standin.GameServer;
import com.mg.mjsdk.util.PreferenceUtil;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Pay through the page, and vivo's missed orders. */
public class PayTest extends AppTestBase {

    /**
     * product_name goes in raw, so callers pass it already percent-encoded. The fixed server and
     * role names arrive as 一区 and 阿明.
     */
    private static String pay(String productName, String fee, String cpOrder) {
        return "mjsdkapi://pay?product_name=" + productName + "&total_fee=" + fee + "&product_id=p1&server_id=s1"
                + "&server_name=%E4%B8%80%E5%8C%BA&role_id=r1&role_name=%E9%98%BF%E6%98%8E&role_level=5"
                + "&cp_order_num=" + cpOrder + "&ext=e1";
    }

    @Before
    public void loggedIn() {
        // Runs before each test, so every order carries uid mg_7.
        PreferenceUtil.INSTANCE.putString(app, "mg_user_uid", "mg_7");
    }

    @Test
    public void paidOrderIsSignedPaidPolledAndReportedComplete() throws Exception {
        VivoUnionSDK.cashier = new VivoUnionSDK.Cashier() {
            @Override
            public OrderResultInfo pay(VivoPayInfo info) {
                // A successful vivo payment; its transaction T650 is what must be reported
                // complete.
                return new OrderResultInfo(info.getCpOrderNo(), "T650");
            }
        };
        MainActivity activity = startGame();
        // 钻石{0}: the fee in yuan goes into the name.
        assertTrue(page(activity, pay("%E9%92%BB%E7%9F%B3%7B0%7D", "650", "CP650")));
        // The fee is divided by 100 into {0}, so 650 gives 钻石6.5. data lists the vivo fields, and
        // the SDK sends it URL-encoded once more.
        String data = URLEncoder.encode("appId=105000001&cpOrderNo=CP650&orderAmount=650&productName=钻石6.5"
                + "&productDesc=钻石6.5&roleId=r1&roleName=阿明&serverName=一区", "UTF-8");
        assertFields(form("/order/sdkPay"), "uid", "mg_7", "total_fee", "650", "product_name", "钻石6.5",
                "product_id", "p1", "server_id", "s1", "server_name", "一区", "role_id", "r1", "role_name", "阿明",
                "role_level", "5", "cp_order_num", "CP650", "ext", "e1", "data", data);
        // vivo is paid under the server's order number PTCP650, with a signature equal to md5 of
        // data followed by that number.
        until("vivo pay", () -> vivoLogged("payV2: cpOrderNo=PTCP650, amount=650, signature="
                + GameServer.md5(data + "PTCP650")));

        // One state query goes out right after payment. The order isn't marked paid yet, so
        // nothing is reported.
        until("pay state query", () -> sent("/order/payResultAction").size() == 1);
        settle();
        assertFalse("not confirmed yet", vivoLogged("reportOrderComplete"));
        server.paid.add("PTCP650");
        // After 5 s another query runs and finds the order paid; the second request's pt_order_num
        // shows that it polled PTCP650.
        idleFor(5_000);
        until("report", () -> vivoLogged("reportOrderComplete: [T650], fromMissOrder=false"));
        assertEquals("PTCP650", sent("/order/payResultAction").get(1).getRequestUrl().queryParameter("pt_order_num"));
    }

    @Test
    public void paymentCancelledAtVivoToastsCancelled() throws Exception {
        MainActivity activity = startGame();
        page(activity, pay("%7B0%7D%E5%85%83%E7%A4%BC%E5%8C%85", "600", "CP600"));
        // 600 divided by 100 is a whole 6 and prints with no decimal point, while 650 gave 6.5.
        assertEquals("whole yuan has no decimals", "6元礼包", form("/order/sdkPay").get("product_name"));
        until("toast", () -> "已取消支付".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // A cancelled payment starts no state polling.
        assertTrue(sent("/order/payResultAction").isEmpty());
    }

    @Test
    public void orderRefusedByServerToastsItsMessage() throws Exception {
        server.failing.put("/order/sdkPay", "out of stock");
        MainActivity activity = startGame();
        page(activity, pay("gems", "600", "CPX"));
        // The server's message is shown after a 支付异常 prefix, and vivo pay is never started.
        until("toast", () -> "支付异常: out of stock".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(vivoLogged("payV2"));
    }

    @Test
    public void extIsTakenFromItsOwnParameter() throws Exception {
        MainActivity activity = startGame();
        // The product name holds an encoded space, and ext must still be read from its own
        // parameter.
        page(activity, pay("Texture%20Pack", "600", "CPT"));
        assertEquals("e1", form("/order/sdkPay").get("ext"));
    }

    @Test
    public void missedOrdersArePaidCheckedAndOnlyPaidOnesReportedComplete() throws Exception {
        startGame();
        server.paid.add("PTM1");
        // Each missed order is checked with payResultAction. Only PTM1, marked paid above, is
        // reported, and with fromMissOrder=true.
        VivoUnionSDK.missOrderHandler.process(Arrays.asList(
                new OrderResultInfo("PTM1", "TM1"), new OrderResultInfo("PTM2", "TM2")));
        until("paid one reported", () -> vivoLogged("reportOrderComplete: [TM1], fromMissOrder=true"));
        settle();
        // PTM2 was queried too but was never reported.
        assertTrue(sent("/order/payResultAction").stream()
                .anyMatch(r -> "PTM2".equals(r.getRequestUrl().queryParameter("pt_order_num"))));
        assertFalse(vivoLogged("[TM2]"));
    }
}

/*
 * Sends sign-up, first-lesson and purchase conversion events to the Kakao ad tracker through
 * static helpers. init hands the context and TRACK_ID to the tracker's shared instance, which each
 * send method then reuses. Each event is told apart by its class and a fixed tag string.
 */
package tutoring.app.tracking;

import android.content.Context;

import com.kakao.ad.common.json.CompleteRegistration;
import com.kakao.ad.common.json.Event;
import com.kakao.ad.common.json.Product;
import com.kakao.ad.common.json.Purchase;
import com.kakao.ad.common.json.ViewCart;
import com.kakao.ad.tracker.KakaoAdTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Locale;

public class KakaoAdTool {
    private static final String TRACK_ID = "YOUR_KAKAO_AD_TRACK_ID";

    public static void init(Context context) {
        KakaoAdTracker.getInstance().init(context, TRACK_ID);
    }

    public static void sendJoinEvent() {
        final Event completeRegistration = new CompleteRegistration();
        completeRegistration.tag = "Subscriber";
        KakaoAdTracker.getInstance().sendEvent(completeRegistration);
    }

    /**
     * A first lesson is reported as a ViewCart event tagged "first_lesson", not as a separate
     * event type.
     */
    public static void sendFirstLessonEvent() {
        final Event viewCartEvent = new ViewCart();
        viewCartEvent.tag = "first_lesson";
        KakaoAdTracker.getInstance().sendEvent(viewCartEvent);
    }

    /**
     * Reports a single product whose name is packageId as a decimal string, with quantity 1, so
     * the totals equal the item values: packageId 12 at 9900 gives product "12" at 9900,
     * total_price 9900, total_quantity 1.
     */
    public static void sendPurchaseEvent(int packageId, double originalPrice) {
        final Purchase purchaseEvent = new Purchase();
        purchaseEvent.tag = "first_paymentUser";
        Product firstProduct = new Product();
        firstProduct.name = String.valueOf(packageId);
        firstProduct.quantity = 1;
        firstProduct.price = originalPrice;
        purchaseEvent.products = new ArrayList<Product>(Arrays.asList(
                firstProduct
        ));
        // Currency.getInstance(Locale.KOREA) yields KRW, matching the currency in the Firebase
        // purchase event.
        purchaseEvent.currency = Currency.getInstance(Locale.KOREA);
        purchaseEvent.total_price = originalPrice;
        purchaseEvent.total_quantity = 1;
        KakaoAdTracker.getInstance().sendEvent(purchaseEvent);
    }
}

package billing;

import com.android.billingclient.api.Purchase;
import com.ralvivo.pad.android.pay.bean.SubscribeType;

import org.json.JSONException;

/**
 * A store purchase the server has not confirmed yet, kept (in Hawk, by AppSettings) until it has:
 * the order it pays for, the purchase as the store signed it, and how it changes a subscription.
 */
public class PurchaseRecord {

    public enum State { UNSPECIFIED, PURCHASED, PENDING }

    private String orderId;
    private String purchaseJson;
    private String signature;
    private SubscribeType subscribeType;

    public PurchaseRecord(String orderId, Purchase purchase, SubscribeType subscribeType) {
        this.orderId = orderId;
        this.purchaseJson = purchase.getOriginalJson();
        this.signature = purchase.getSignature();
        this.subscribeType = subscribeType;
    }

    public String getOrderId() {
        return orderId;
    }

    public Purchase getPurchase() {
        try {
            return new Purchase(purchaseJson, signature);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public SubscribeType getSubscribeType() {
        return subscribeType;
    }

    /** The store's state of the purchase. */
    public State getState() {
        return State.values()[getPurchase().getPurchaseState()];
    }
}

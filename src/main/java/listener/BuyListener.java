package listener;

/**
 * Told which item of a product or order list was tapped.
 */
public interface BuyListener {

    void onBuy(Object item);
}

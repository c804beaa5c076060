package model;

/**
 * One cell of the subscription comparison table. type: 1 price, 2 text, 3 included, 4 not
 * included.
 */
public class SubscriptionItem {

    private final String name;
    private final int type;

    public SubscriptionItem(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}

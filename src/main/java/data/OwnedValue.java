package data;

/**
 * A value meant for one owner; other receivers compare getOwner() with themselves and ignore it.
 */
public class OwnedValue {

    private final Object owner;
    private final Object value;

    public OwnedValue(Object owner, Object value) {
        this.owner = owner;
        this.value = value;
    }

    public Object getOwner() {
        return owner;
    }

    public Object getValue() {
        return value;
    }
}

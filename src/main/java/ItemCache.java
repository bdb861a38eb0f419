/**
 * A cache of at most capacity items.
 */
public class ItemCache {
    private final int capacity;

    public ItemCache(int capacity) {
        this.capacity = capacity;
    }
}

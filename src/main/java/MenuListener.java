/**
 * Callback a Menu invokes with itself when its select key arrives.
 */
public interface MenuListener {
    public void onSelect(Menu source);
}

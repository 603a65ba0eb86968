/*
 * Adds visibility and enablement to Card, sharing Card's single focus with every hand card.
 */
package unnamed;

/** A hand card or a button: drawn only when visible, acts only when enabled. */
public class SelectableCard extends Card {

    public boolean visible;
    public boolean enabled;
}

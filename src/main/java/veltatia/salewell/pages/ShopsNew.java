package veltatia.salewell.pages;

/**
 * Adds a branch store: the NewStore form in Main's right pane, saved with its own button; after a
 * store is added the form is emptied for the next one.
 */
public class ShopsNew extends NewStore {
}

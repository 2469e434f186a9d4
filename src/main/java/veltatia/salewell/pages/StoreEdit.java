package veltatia.salewell.pages;

/**
 * Edits a branch store: the NewStore form filled from the store Shops hands in PARAMETER
 * (NewStore.PARAMS_*), which can also close the store.
 * WindowActivity page.
 */
public class StoreEdit extends NewStore {

	@Override
	protected boolean isEdit() {
		return true;
	}
}

package veltatia.salewell.pages;

/**
 * One distribution order made in PickingNew: its lines, shown as PickingInitDetail shows those of
 * an initial distribution.
 */
public class PickingDetail extends PickingInitDetail {

	@Override
	public String getClassName() {
		return "PickingDetail";
	}
}

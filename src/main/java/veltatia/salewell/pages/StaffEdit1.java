package veltatia.salewell.pages;

/**
 * Edits an employee: the StaffNew1 form filled from the employee Staff hands in PARAMETER
 * (StaffNew1.PARAMS_*); the password is reset only when one is typed, and the employee can be
 * stopped.
 * WindowActivity page.
 */
public class StaffEdit1 extends StaffNew1 {
	public static int PAGE_WIDTH = 615;

	@Override
	protected boolean isEdit() {
		return true;
	}
}

package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * Incoming transfer requests; the stage labels are read by the transfer histories.
 * Right pane of Main; placeholder until the chain module is written.
 */
public class TransferDelivery extends BasicFragment {

	public static String getStage(int state) {
		return "";
	}

	public static String getStageSimple(int state) {
		return "";
	}
}

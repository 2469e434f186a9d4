package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * The system settings.
 * Right pane of Main; placeholder until the setting module is written.
 */
public class SysSetting extends BasicFragment {
}

package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicActivity;

public class Login extends BasicActivity {
}

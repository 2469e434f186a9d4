package veltatia.salewell.pages;

/**
 * The former right-pane cashier, now SaleCenter: Main only asks whether its page is one.
 */
public interface Sales {
}

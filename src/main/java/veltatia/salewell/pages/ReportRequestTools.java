/*
 * Declares an empty public class with no fields or methods.
 */
package veltatia.salewell.pages;

public class ReportRequestTools {
}

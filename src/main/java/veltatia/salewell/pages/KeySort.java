/*
 * A key extractor that maps a value of type V to a sort key K.
 */
package veltatia.salewell.pages;

public interface KeySort<K,V>{
	K getKey(V v);
}

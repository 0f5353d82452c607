/* Small replacement, written for this project, of an outside library (thunderheadeng) that no registry serves. */
package thunderheadeng.geometry.search;

import thunderheadeng.geometry.AABox;

/**
 * A test applied to axis-aligned bounds during a spatial search.
 */
public interface ITest {
	/** @return true when the given bounds pass this test */
	boolean test(AABox bounds);
}

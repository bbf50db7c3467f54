/*
 * Vector that sorts its own backing array in place through Sorter, optionally reversed.
 */
package netapp.util;

import java.util.Vector;

public class SortableVector extends Vector  {

	public void sort(boolean reverse, Sorter.Comparer comp) {
		Sorter.sort(elementData,0,size()-1,reverse,comp);
	}

	public void sort(Sorter.Comparer comp) {
		sort(true,comp);
	}

	public void sort() {
		sort(Sorter.ascii_comparer);
	}
}

package netapp.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provides a simple quick sort implementation.<BR>
 *
 */
public class Sorter {
    /**
     * This nested interface, not java.lang.Comparable, is what comparable_comparer casts to.
     * Elements must implement this one.
     */
    static public interface Comparable{
       public int compareTo(Object o);
    }

    static public interface  Comparer{
	public int compare(Object o1, Object o2);
    }


   /**
    * Both arguments are cast to String, so any other element type throws ClassCastException. The
    * order is String.compareTo, so "B" sorts before "a".
    */
   static public Comparer ascii_comparer =  new Comparer(){
      public int compare(Object o1, Object o2){
	 return ((String)o1).compareTo((String)o2);
      }
   };

   /**
    * Calls the first argument's compareTo with the second. Elements that do not implement
    * Sorter.Comparable throw ClassCastException.
    */
   static public Comparer comparable_comparer = new Comparer(){
      public int compare(Object o1, Object o2){
	 return ((Comparable)o1).compareTo(o2);
      }
   };

    /**
     * Uses quick sort to sort an array of strings, ignoring case.
     * @param array array to sort
     */
    static public void sortIgnoreCase(String[] array) {
        sortIgnoreCase(array, 0, array.length - 1, true);
    }

    /**
     * Uses quick sort to sort an array of strings from startIndexed to endIndexed, ignoring case.
     * @param array array to sort
     * @param startIndex begin index
     * @param endIndex end index
     * @param ascending true if array should be sorted in ascending order else descending
     */
    static public void sortIgnoreCase(String[] array, int startIndex, int endIndex, boolean ascending) {
        if (array == null || array.length < 2) {
            return;
        }
        // The lowercase copies are the sort keys and the original strings move as the secondary
        // array. The array therefore ends up ordered by lowercase form but keeps its original
        // case. A null element makes toLowerCase throw.
        String[] temp = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            temp[i] = array[i].toLowerCase();
        }
        sort(temp, array, startIndex, endIndex, ascending, ascii_comparer);
    }


    /**
     * Performs a quick sort on array of java.lang.String.
          * Sorting is based on java.lang.String.compareTo.
     *
     * @param array array to sort
     */
    static public void sort(String[] array) {
       sort(array, 0, array.length-1, true, ascii_comparer);
    }

    /**
     * Performs a quick sort on array of Comparable.
          * Sorting is based on Comparble.compareTo.
     *  Comparable is a simple interface that defines the method
     * int compareTo(object)
     * @param array array to sort
     */

    static public void sort(Comparable[] array) {
	sort(array, null, 0, array.length -1, true);
    }


    /**
     * Performs a quick sort on array of Comparable for the indexes
     * startIndex to endIndex  inclusive.
         * Sorting is based on Comparble.compareTo.
     *  Comparable is a simple interface that defines the method
     * int compareTo(object)
     * @param array array to sort
     * @param startIndex start index
     * @param endIndex   end index
     * @param ascending boolean if true sort in ascending order else desending
     */

    static public void sort(Comparable[] array, int startIndex, int endIndex, boolean ascending) {
	sort(array, null, startIndex,  endIndex,  ascending,  comparable_comparer);
    }

    /**
     * Performs a quick sort on array of Comparable.
     * Moves each element of array secondary the same as
     * if secondary where part of the sort
     * @param array   to sort
     * @param secondary  array that will get sorted the same as primary
     * @param ascending true if primary sorted in ascending order, false decending
     */
    static public void sort(Comparable[] array, Object[] secondary, boolean ascending) {
	sort(array, secondary, 0,array.length -1, ascending);
    }


    /**
     * Performs a quick sort on array of Comparable.
     * Moves each element of secondary the same as
     * if secondary where part of the sort
     * @param primary array to sort
     * @param secondary  array that will get sorted the same as primary
     * @param startIndex start index
     * @param endIndex
     * @param ascending true if primary sorted in ascending order, false decending
     */
    static public void sort(Comparable[] primary, Object[] secondary, int startIndex, int endIndex, boolean ascending) {
	sort(primary, secondary, startIndex, endIndex, ascending, comparable_comparer);
    }


    /**
     * Performs a quick sort on array of Object.
     * @param array
     */

    static public void sort(Object[] array, Comparer comparer) {
       sort(array, null, 0,array.length-1, true, comparer);
    }

    /**
     * Performs a quick sort on array of Object.
     */

    static public void sort(Object[] array, int startIndex, int endIndex, boolean ascending, Comparer comparer)  {
	sort(array, null,  startIndex, endIndex,ascending, comparer);

    }


    /**
     * Performs a quick sort Hashtable.  Sort returns
     * an array of all the values of the hashtable
     * in assending order. Hashtable values must Comparable
     *
     * @param hashtable
     */
    static public java.lang.Object[] sort(Hashtable hashtable) {
	return sort(hashtable, true, comparable_comparer);
    }

    /**
     * Performs a quick sort Hashtable.  Sort returns
     * an array of all the values of the hashtable.
     * Hashtable values must Comparable
     *
     * @param hashtable
     */

    static public java.lang.Object[] sort(Hashtable hashtable, boolean ascending) {
      return sort(hashtable,ascending, comparable_comparer);

    }

       /**
    * Performs a quick sort Hashtable.  Sort returns
    * an array of all the values of the hashtable
    * in assending order, using the given comparer.
    *
    * @param hashtable
    */
   static public java.lang.Object[] sort(Hashtable hashtable,  Comparer comparer) {
	return sort(hashtable, true, comparer);
   }

   /**
    * Performs a quick sort Hashtable.  Sort returns
    * an array of all the values of the hashtable,
    * using the given comparer.
    *
    * @param hashtable
    */

   static public java.lang.Object[] sort(Hashtable hashtable, boolean ascending, Comparer comparer) {
       // Only the values are copied, and the keys are dropped. The enumeration order is not
       // defined, so the sort alone fixes the result order. An empty table gives an empty array.
       Object[] a = new Object[hashtable.size()];
       Enumeration enumer = hashtable.elements();
       int count = 0;
       while (enumer.hasMoreElements()) {
         a[count] = enumer.nextElement();
         count++;
       }
       sort(a, null, 0, a.length - 1, ascending, comparer);
       return a;
   }




    /**
    * Universal sort function,
    * uses quick sort.
    * secondary array is sorted the same as the primary array.
    */

public static void sort(Object[] primary, Object[] secondary, int startIndex, int endIndex, boolean ascending, Comparer comparer) {
        // Only the whole array's length is checked, not the range. A null, empty or one-element
        // array is returned untouched.
        if (primary == null || primary.length < 2) {
            return;
        }
        int i = startIndex;
        int j = endIndex;

        // The pivot value is the middle slot of the range, for example index 4 for 0..9. It is
        // held in x, so swaps that move that slot do not change what is compared against.
        Object x = primary[(startIndex + endIndex) / 2];
        do {
           if(ascending){
             // In ascending order, i stops at the first element not less than the pivot and j at
             // the first not greater. The bounds keep both inside the range.
             while (i < endIndex && comparer.compare(x, primary[i])>0) {
               i++;
             }
             while (j > startIndex && comparer.compare(x,primary[j]) <0) {
               j--;
             }
           }else{
             while (i < endIndex && comparer.compare(x, primary[i])<0) {
               i++;
             }
             while (j > startIndex && comparer.compare(x,primary[j]) >0) {
               j--;
             }

           }
            // Every swap is mirrored in secondary, so secondary[k] stays paired with primary[k].
            if (i < j) {
		Object temp = primary[i];
		primary[i] = primary[j];
		primary[j] = temp;
                if(secondary !=null){ 
		 Object temp2 = secondary[i];
		 secondary[i] = secondary[j];
		 secondary[j] = temp2;
                }
            }
            // Steps past the pair just handled. When i equals j, this also ends the partition
            // loop.
            if (i <= j) {
                i++;
                j--;
            }
        } while (i <= j);
        // After partitioning, startIndex..j and i..endIndex remain to be sorted. A part with fewer
        // than two elements is not recursed into.
        if (startIndex < j) {
            sort(primary, secondary, startIndex,        j, ascending, comparer);
        }

        if (i < endIndex) {
            sort(primary, secondary, i, endIndex, ascending, comparer);
        }
    }

}

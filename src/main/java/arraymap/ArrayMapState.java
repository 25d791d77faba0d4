/*
 * Storage of an array map: keys and values interleaved in one array, key at 2 * i and value at
 * 2 * i + 1, with size the number of pairs in use. CollectionView reads and removes through it.
 */
package arraymap;

public final class ArrayMapState {

    public Object[] array = new Object[0];

    public int size;

    /** Removes pair index, moving the pairs after it down one place. */
    public void removeAt(int index) {
        int last = size - 1;
        System.arraycopy(array, (index + 1) << 1, array, index << 1, (last - index) << 1);
        array[last << 1] = null;
        array[(last << 1) + 1] = null;
        size = last;
    }
}

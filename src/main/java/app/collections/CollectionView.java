/*
 * Presents an ArrayMapState as collection views. Entries are read by pair index from its
 * interleaved key/value array, removals go straight to the state, and equalsSet gives Set
 * equality. The methods that read source need the ArrayMapState constructor, because the
 * no-argument one leaves source as an int array and their casts then throw.
 */
package app.collections;

import arraymap.ArrayMapState;

import java.lang.reflect.Array;
import java.util.Set;

public final class CollectionView {

    public Object first;
    public Object second;
    public Object third;
    public Object source;

    public CollectionView() {
        this.first = new int[10];
        this.second = new int[10];
        this.third = new int[10];
        this.source = new int[10];
    }

    public CollectionView(ArrayMapState arrayMapState) {
        this.source = arrayMapState;
    }

    public static boolean equalsSet(Set set, Object obj) {
        if (set == obj) {
            return true;
        }
        if (!(obj instanceof Set)) {
            return false;
        }
        Set other = (Set) obj;
        try {
            // Two sets are equal when their sizes match and containsAll holds. A
            // NullPointerException or ClassCastException from either set counts as not equal.
            if (set.size() != other.size()) {
                return false;
            }
            return set.containsAll(other);
        } catch (NullPointerException | ClassCastException e) {
            return false;
        }
    }

    // Keys and values are stored interleaved, so the offset selects key (0) or value (1).
    public Object entryAt(int index, int offset) {
        // Example: index 2 with offset 1 reads slot 5, the third value.
        return ((ArrayMapState) this.source).array[(index << 1) + offset];
    }

    public void removeAt(int index) {
        ((ArrayMapState) this.source).removeAt(index);
    }

    public Object[] toArray(Object[] array, int offset) {
        int size = ((ArrayMapState) this.source).size;
        // An array that is too short is replaced by a new one of the same component type, sized
        // exactly to the map.
        if (array.length < size) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
        }
        for (int index = 0; index < size; index++) {
            array[index] = entryAt(index, offset);
        }
        // A longer array gets null just past the last entry, and slots beyond that keep their old
        // contents.
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }

    public CollectionView(int i) {
    }
}

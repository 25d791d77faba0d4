/*
 * Holds two public ten-element int arrays; both constructor branches allocate the same fresh pair,
 * whatever kind is passed.
 */
package app.collections;

public final class ArrayPair {

    public final int[] first;
    public final int[] second;

    public ArrayPair(int kind) {
        switch (kind) {
            case 1:
                this.first = new int[10];
                this.second = new int[10];
                return;
            default:
                this.first = new int[10];
                this.second = new int[10];
                return;
        }
    }
}

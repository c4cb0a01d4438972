/*
 * Sorts positions, not values: createIndexArray gives the indexes 0 to n-1, and compare ranks two
 * indexes by the Integers stored there, so sorting the index array yields the array's ascending
 * order.
 */
package com.belvarix.counters;

import java.util.Comparator;

/**
 * Orders positions of an array by the value stored there, lowest first.
 */
public class ArrayIndexComparator implements Comparator<Integer> {
    private final Integer[] array;

    public ArrayIndexComparator(Integer[] array) {
        this.array = array;
    }

    public Integer[] createIndexArray() {
        Integer[] indexes = new Integer[array.length];
        for (int i = 0; i < array.length; i++) {
            indexes[i] = i;
        }
        return indexes;
    }

    @Override
    public int compare(Integer index1, Integer index2) {
        return array[index1].compareTo(array[index2]);
    }
}

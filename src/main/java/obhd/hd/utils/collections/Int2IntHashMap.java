package obhd.hd.utils.collections;

import java.util.Arrays;
import java.util.function.IntUnaryOperator;

import obhd.hd.utils.MathUtils;

/**
 * Simple open addressing hash map implementation using Robin Hood hashing. Primitives are stored directly in
 * the arrays (no boxing). Lookups are unsynchronized and the behavior is undefined when concurrently writing to
 * the map.
 *
 * <p>It is not possible to use Integer.MIN_VALUE as a key. Attempts to do so results in undefined behavior.</p>
 */
public final class Int2IntHashMap {
    private final float growthFactor;
    private int[] keys;
    private int[] values;
    private int[] distances;

    private int lowTide = Integer.MAX_VALUE;
    private int highTide;

    private int size;
    private int mask;

    public Int2IntHashMap() {
        this(16, 1.5f);
    }

    public Int2IntHashMap(int initialCapacity) {
        this(initialCapacity, 1.5f);
    }

    public Int2IntHashMap(int initialCapacity, float growthFactor) {
        assert growthFactor > 1;

        // The capacity is rounded up to a power of two, with a minimum of 16, so that index & mask
        // wraps correctly.
        final int cap = MathUtils.max(MathUtils.ceilPow2(initialCapacity), 16);
        keys = new int[cap];
        values = new int[cap];
        distances = new int[cap];

        // Integer.MIN_VALUE marks an empty slot, which is why it cannot be used as a key.
        Arrays.fill(keys, Integer.MIN_VALUE);

        this.growthFactor = growthFactor;

        mask = cap - 1;
        size = 0;
    }

    /**
     * Resizes this map to the smallest possible size to make room for the {@link #size()} amount of entries.
     */
    public void trimToSize() {
        // The target is size rounded up to a power of two, with a floor of 16. Nothing is done if
        // that already equals the current capacity.
        resizeTo(MathUtils.max(size, 16));
    }

    private void grow() {
        // With the default factor of 1.5, capacity 16 requests 24, which rounds up to 32, so the
        // map doubles in practice.
        resizeTo((int) (this.keys.length * this.growthFactor));
    }

    private void resizeTo(int newCapacity) {
        assert size <= newCapacity;

        // The requested size is rounded up to a power of two. If that matches the current
        // capacity, rehashing would change nothing, so it is skipped.
        newCapacity = MathUtils.ceilPow2(newCapacity);
        if (newCapacity == this.keys.length) {
            return; // Already that size
        }

        // Keep reference to old arrays
        final int[] oldKeys = this.keys;
        final int[] oldValues = this.values;

        this.keys = new int[newCapacity];
        this.values = new int[newCapacity];
        this.distances = new int[newCapacity];

        Arrays.fill(keys, Integer.MIN_VALUE);

        this.mask = newCapacity - 1;

        // The tides are reset because every entry is reinserted at a new index.
        lowTide = Integer.MAX_VALUE;
        highTide = 0;

        // Recompute distances and copy everything to the new arrays
        // We first put an invalid number into size so the insertion method
        // won't grow the map again
        final int newSize = this.size;
        // A negative size keeps the growth check in put false while entries are reinserted, so
        // rehashing cannot trigger a nested grow. Each reinsertion increments it back towards
        // zero, and it is then overwritten with the real count.
        this.size = -newSize;

        for (int i=0;i<oldKeys.length;i++) {
            if (oldKeys[i] != Integer.MIN_VALUE) {
                put(oldKeys[i], oldValues[i]);
            }
        }
        this.size = newSize;
    }

    /**
     * Inserts the specified key/value pair into this map.
     *
     * @param key Some constant
     * @param value Some constant
     * @return <code>true</code> If the key was newly inserted, <code>false</code> if it was already present
     */
    public boolean put(int key, int value) {
        return put(key, value, true);
    }

    /**
     * Inserts the specified key/value pair into this map. If the key already exists, its associated value
     * is not replaced.
     *
     * @param key Some constant
     * @param value Some constant
     * @return <code>true</code> If the key was newly inserted, <code>false</code> if it was already present
     */
    public boolean putIfAbsent(int key, int value) {
        return put(key, value, false);
    }

    /**
     * Updates the value associated with the specified key using the parameter operator. If the
     * key is not found, the specified default value will be used.
     *
     * @param key Some key constant
     * @param op Unary operator to apply on the current value
     * @param defaultValue The default value
     * @return The new value for the specified key
     */
    public int compute(int key, IntUnaryOperator op, int defaultValue) {
        // A negative index means the key is absent. In that case the operator is applied to
        // defaultValue and the result is inserted.
        final int idx = Util.findIndex(key, this.mask, this.keys, this.distances);
        if (idx >= 0) {
            // The value is updated in place with no rehash, so indices stay valid.
            return this.values[idx] = op.applyAsInt(this.values[idx]);
        } else {
            final int newVal = op.applyAsInt(defaultValue);
            this.put(key, newVal);
            return newVal;
        }
    }

    /**
     * Performs a logical OR on the currently associated value of the specified key and the
     * specified mask. If the key is not found, the default value will be used as a base instead of
     * the current value.
     *
     * @param key Some constant
     * @param mask Value-mask constant
     * @param defaultValue Default value
     * @return The result of the binary operation
     */
    public int or(int key, int mask, int defaultValue) {
        final int idx = Util.findIndex(key, this.mask, this.keys, this.distances);
        if (idx >= 0) {
            return this.values[idx] |= mask;
        } else {
            final int newVal = defaultValue | mask;
            // Inserting may grow the map, which invalidates any index obtained earlier.
            this.put(key, newVal);
            return newVal;
        }
    }

    /**
     * Performs a logical AND on the currently associated value of the specified key and the
     * specified mask. If the key is not found, the default value will be used as a base instead of
     * the current value.
     *
     * @param key Some constant
     * @param mask Value-mask constant
     * @param defaultValue Default value
     * @return The result of the binary operation
     */
    public int and(int key, int mask, int defaultValue) {
        final int idx = Util.findIndex(key, this.mask, this.keys, this.distances);
        if (idx >= 0) {
            return this.values[idx] &= mask;
        } else {
            final int newVal = defaultValue & mask;
            this.put(key, newVal);
            return newVal;
        }
    }

    /**
     * Performs a logical XOR on the currently associated value of the specified key and the
     * specified mask. If the key is not found, the default value will be used as a base instead of
     * the current value.
     *
     * @param key Some constant
     * @param mask Value-mask constant
     * @param defaultValue Default value
     * @return The result of the binary operation
     */
    public int xor(int key, int mask, int defaultValue) {
        final int idx = Util.findIndex(key, this.mask, this.keys, this.distances);
        if (idx >= 0) {
            return this.values[idx] ^= mask;
        } else {
            final int newVal = defaultValue ^ mask;
            this.put(key, newVal);
            return newVal;
        }
    }

    /**
     * Sets some bits of a currently associated value. Bit positions represented by the <code>valueMask</code>
     * parameter are <strong>modified</strong> (even if <code>valueBits</code> has its bits set to false).
     *
     * <p>You can think of this method as an optimized version of the following:</p>
     * <pre>
     *     map.put(key, (map.getOrDefault(key, default) &#38; ~valueMask) | (valueBits &#38; valueMask));
     * </pre>
     *
     * @param key The key to lookup in this map
     * @param valueBits The bit values for the set positions
     * @param valueMask The positions of the bits to modify
     * @param defaultValue The default value if the specified key is not found in this table
     * @return The new value (current associated value or insertion/default value depending on the key mapping)
     */
    public int setBits(int key, int valueBits, int valueMask, int defaultValue) {
        final int idx = Util.findIndex(key, this.mask, this.keys, this.distances);
        if (idx >= 0) {
            int v = this.values[idx];
            // Bits outside valueMask are kept, and bits inside it are taken from valueBits.
            v = (v & ~valueMask) | (valueBits & valueMask);
            this.values[idx] = v;
            return v;
        } else {
            int v = defaultValue;
            v = (v & ~valueMask) | (valueBits & valueMask);
            this.put(key, v);
            return v;
        }
    }

    /**
     * Tests if all the bits at the specified bit mask for some key are set.
     * @param key Some constant
     * @param mask Bit-mask constant
     * @return <code>true</code> If all the bits at the specified bit mask for some key are set
     */
    public boolean test(int key, int mask) {
        final int idx = Util.findIndex(key, this.mask, this.keys, this.distances);
        if (idx >= 0) {
            // An absent key counts as having no bits set. A zero mask still returns false when the
            // key is missing.
            return (this.values[idx] & mask) == mask;
        } else {
            return false;
        }
    }

    /**
     * Extracts some bits in a given value.
     *
     * <p>You can think of this method as an optimized version of the following:</p>
     * <pre>
     *     (map.getOrDefault(key, default) &#62;&#62;&#62; bitsShift) &#38; bitsMask
     * </pre>
     *
     * @param key The key to lookup in map
     * @param bitsMask The bit mask to apply to the value after shifting it
     * @param bitsShift The shift to apply to the value before masking it
     * @param defaultValue The default value if the specified key is not found in this table
     * @return The result of the binary operation
     */
    public int getBits(int key, int bitsMask, int bitsShift, int defaultValue) {
        final int idx = Util.findIndex(key, this.mask, this.keys, this.distances);
        if (idx >= 0) {
            // The unsigned shift fills with zeros, so negative values do not carry sign bits into
            // the result.
            return (this.values[idx] >>> bitsShift) & bitsMask;
        } else {
            // defaultValue is returned as given, without being shifted or masked.
            return defaultValue;
        }
    }

    private boolean put(int key, int value, boolean overwriteValue) {
        // Grow if needed
        if (this.size >= (int) (this.keys.length * 0.7f)) {
            grow();
        }

        final int[] keys = this.keys;
        final int[] distances = this.distances;

        // The key is mixed before masking so that nearby keys spread across the table. The mask
        // works only because the capacity is always a power of two.
        int idx = Util.murmurHash3(key) & this.mask;
        int dist = 0;

        // Put and swap
        while (true) {
            final int k = keys[idx];
            if (k == Integer.MIN_VALUE) {
                // Put the value in
                keys[idx] = key;
                values[idx] = value;
                distances[idx] = dist;

                size++;

                // lowTide and highTide record the range of slots ever written since the last
                // reset, which lets clear fill only that span instead of the whole arrays.
                lowTide = MathUtils.min(idx, lowTide);
                highTide = MathUtils.max(idx, highTide);

                return true;
            }

            if (k == key) {
                // Key was found, we replace the value if asked
                if (overwriteValue) {
                    this.values[idx] = value;
                }
                return false;
            }

            // Robin Hood rule: an entry that is closer to its home slot than the one being placed
            // gives up its slot. The displaced entry then continues probing with its own distance,
            // which keeps probe lengths even across keys.
            if (distances[idx] < dist) {
                // Swap with the old entry
                int tmpKey = keys[idx];
                int tmpVal = values[idx];
                int tmpDist = distances[idx];

                keys[idx] = key;
                values[idx] = value;
                distances[idx] = dist;

                // From here on the loop places the displaced entry. A later match on k == key
                // therefore compares against that entry's key, which cannot already be present.
                key = tmpKey;
                value = tmpVal;
                dist = tmpDist;
            }

            // Try the next index
            idx = (idx + 1) & this.mask;
            dist++;
        }
    }

    /**
     * Finds the index containing the key/value pair associated with the specified key.
     * @param key Some constant
     * @return The index or a negative value if the key was not found
     */
    public int find(int key) {
        // The returned index is valid only until the next insertion or removal, since both can
        // move entries.
        return Util.findIndex(key, this.mask, this.keys, this.distances);
    }

    /**
     * Finds the specified value, or returns a specified default value if the key was not found.
     * @param key Some constant
     * @param defaultValue Default value to return
     * @return The value for that key, or the default value
     */
    public int getOrDefault(int key, int defaultValue) {
        final int idx = Util.findIndex(key, this.mask, this.keys, this.distances);
        if (idx >= 0) {
            return this.values[idx];
        } else {
            return defaultValue;
        }
    }

    /**
     * Tests if this map contains the specified key.
     * @param key Some constant
     * @return <code>true</code> if the key was found in this map.
     */
    public boolean containsKey(int key) {
        return Util.findIndex(key, this.mask, this.keys, this.distances) >= 0;
    }

    /**
     * Returns the value at the specified index.
     * @param idx Index to read
     * @return The stored value
     */
    public int getValue(int idx) {
        // idx must come from find with no modification in between. The value at an empty slot is 0
        // after removal.
        return this.values[idx];
    }

    /**
     * Sets the value at the specified index, replacing the previously associated
     * value at this idx.
     * @param idx The index to write to
     * @param value The new value to associate with the key at this idx
     */
    public void setValue(int idx, int value) {
        this.values[idx] = value;
    }

    /**
     * Looks up the provided key, removing the entry if it was found.
     * @param key Key to find
     * @return <code>true</code> If the key was found and removed from this map
     */
    public boolean remove(int key) {
        final int idx = Util.findIndex(key, this.mask, this.keys, this.distances);
        if (idx < 0) {
            return false;
        }

        removeIndex(idx);
        return true;
    }

    /**
     * Removes the entry at the specified index.
     * @param idx Index to remove
     */
    public void removeIndex(int idx) {
        // The slot is cleared first, then later entries in the same cluster are shifted back into
        // the hole.
        this.keys[idx] = Integer.MIN_VALUE;
        this.values[idx] = 0;
        this.distances[idx] = 0;

        this.size--;

        int last = idx;

        // Move back keys
        while (true) {
            int next = (last + 1) & this.mask;

            // We found the next empty slot or the next entry at its ideal position
            if (this.keys[next] == Integer.MIN_VALUE || this.distances[next] == 0) {
                break;
            }

            // Pull backwards
            this.keys[last] = this.keys[next];
            this.values[last] = this.values[next];
            // Each pulled entry moves one slot closer to its home slot, so its recorded distance
            // drops by one. The lookup in Util.findIndex depends on these distances being exact.
            this.distances[last] = this.distances[next] - 1;

            // The vacated slot is marked empty so that it becomes the hole for the next iteration,
            // or the final free slot once the loop stops.
            this.keys[next] = Integer.MIN_VALUE;
            this.values[next] = 0;
            this.distances[next] = 0;

            last = next;
        }
    }

    /**
     * Clears and resets this map.
     */
    public void clear() {
        // An empty map returns early, which also avoids filling with the initial tide values.
        if (this.size == 0) {
            return;
        }

        // Only slots between the tides can hold entries, so filling that inclusive range resets
        // every used slot.
        Arrays.fill(keys, lowTide, highTide + 1, Integer.MIN_VALUE);
        Arrays.fill(values, lowTide, highTide + 1, 0);
        Arrays.fill(distances, lowTide, highTide + 1, 0);

        lowTide = this.keys.length;
        highTide = 0;

        this.size = 0;
    }

    /**
     * Tests if this map is empty.
     * @return <code>true</code> If this map contains no entries
     */
    public boolean isEmpty() {
        return this.size == 0;
    }

    /**
     * Returns the amount of entries in the map
     * @return Returns the number of entries in this map
     */
    public int size() {
        return this.size;
    }

    /**
     * Returns the number of slots in the backing arrays.
     * @return Returns the length of the backing arrays of this map
     */
    public int capacity() {
        return this.keys.length;
    }

}

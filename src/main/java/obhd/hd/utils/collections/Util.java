package obhd.hd.utils.collections;

/** Shared helpers for the open addressing maps. */
final class Util {
    private Util() {
    }

    /**
     * Robin Hood lookup: probes from the key's home slot until it finds the key, an empty slot
     * (Integer.MIN_VALUE), or an entry closer to its own home than the probe is to the key's, none
     * of which can be passed by a present key.
     *
     * @return the slot index, or -1 when the key is absent
     */
    static int findIndex(int key, int mask, int[] keys, int[] distances) {
        // mask is the table length minus one, so the length must be a power of two.
        int idx = murmurHash3(key) & mask;
        // At most mask + 1 probes, so a full table without the key still ends.
        for (int dist = 0; dist <= mask; dist++) {
            int k = keys[idx];
            if (k == key) {
                return idx;
            }
            if (k == Integer.MIN_VALUE || distances[idx] < dist) {
                return -1;
            }
            idx = (idx + 1) & mask;
        }
        return -1;
    }

    /** The 32-bit finaliser of MurmurHash3: spreads every input bit over the whole word. */
    static int murmurHash3(int x) {
        // Changing these steps moves every key's home slot, and entries placed with the old hash
        // are no longer found.
        x ^= x >>> 16;
        x *= 0x85ebca6b;
        x ^= x >>> 13;
        x *= 0xc2b2ae35;
        x ^= x >>> 16;
        return x;
    }
}

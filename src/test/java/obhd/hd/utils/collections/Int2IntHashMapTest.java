/*
 * Checks Int2IntHashMap three ways. It is compared with java.util.HashMap under random puts and
 * removes. The backward shift after removing a key from a probe cluster is tested. So are the
 * bitwise and compute helpers that fall back to a default for absent keys.
 */
package obhd.hd.utils.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class Int2IntHashMapTest
{
	@Test
	void operationsMatchAReferenceMapThroughGrowthAndRemoval()
	{
		Int2IntHashMap map = new Int2IntHashMap();
		Map<Integer, Integer> ref = new HashMap<>();
		// Seed 7 makes every run the same. Keys in -1500..1499 include negatives and repeat often,
		// so both new and existing keys are hit, and one step in three removes.
		Random rnd = new Random(7);
		for (int i = 0; i < 20000; i++)
		{
			int key = rnd.nextInt(3000) - 1500;
			if (rnd.nextInt(3) == 0)
			{
				assertEquals(ref.remove(key) != null, map.remove(key));
			}
			else
			{
				// put returns true only for a new key, and remove returns true only when the key
				// was present.
				assertEquals(!ref.containsKey(key), map.put(key, i));
				ref.put(key, i);
			}
		}
		assertEquals(ref.size(), map.size());
		for (int k = -1500; k < 1500; k++)
		{
			// -1 can never be a stored value, since values are loop indexes starting from 0.
			assertEquals(ref.getOrDefault(k, -1), map.getOrDefault(k, -1), "key " + k);
			assertEquals(ref.containsKey(k), map.containsKey(k));
		}
		// bitCount is 1 only for a power of two.
		assertEquals(0, Integer.bitCount(map.capacity()) - 1, "capacity stays a power of two");
		// Every entry is checked again after trimToSize rehashes into a smaller table.
		map.trimToSize();
		for (Map.Entry<Integer, Integer> e : ref.entrySet())
		{
			assertEquals(e.getValue(), map.getOrDefault(e.getKey(), -1));
		}
		map.clear();
		assertTrue(map.isEmpty());
		assertFalse(map.containsKey(ref.keySet().iterator().next()));
	}

	@Test
	void removalShiftsTheClusterBackSoLaterKeysStayFound()
	{
		// Keys that share a home slot form one probe cluster; removing its head must keep the rest.
		Int2IntHashMap map = new Int2IntHashMap(16);
		int mask = map.capacity() - 1;
		// With capacity 16, mask 15 picks a key's home slot. The loop collects the first five keys
		// that share key 1's home slot, and they probe into one run.
		int home = Util.murmurHash3(1) & mask;
		int[] cluster = new int[5];
		for (int k = 1, n = 0; n < cluster.length; k++)
		{
			if ((Util.murmurHash3(k) & mask) == home)
			{
				cluster[n++] = k;
				map.put(k, k * 10);
			}
		}
		assertTrue(map.remove(cluster[0]));
		assertEquals(home, map.find(cluster[1]), "the next key moves into the freed home slot");
		for (int i = 1; i < cluster.length; i++)
		{
			assertEquals(cluster[i] * 10, map.getOrDefault(cluster[i], -1));
		}
		assertFalse(map.remove(cluster[0]));
	}

	@Test
	void bitOperationsUseTheDefaultForAbsentKeys()
	{
		Int2IntHashMap map = new Int2IntHashMap();
		assertEquals(0b0110, map.or(1, 0b0100, 0b0010));
		assertEquals(0b0100, map.and(1, 0b1100, 0));
		assertEquals(0b0101, map.xor(1, 0b0001, 0));
		// After or, and and xor the value is 0b0101; setBits clears the 0b1100 bits and sets
		// 0b1000, which gives 0b1001.
		assertEquals(0b1001, map.setBits(1, 0b1000, 0b1100, 0));
		assertTrue(map.test(1, 0b1001));
		assertFalse(map.test(2, 0));
		// getBits shifts right by 2 and then masks with 0b11, so 0b1001 gives 0b10.
		assertEquals(0b10, map.getBits(1, 0b11, 2, -1));
		assertEquals(-1, map.getBits(2, 0b11, 2, -1));
		// Absent key 3 starts from the default 10, so the first compute gives 11 and the second
		// builds on the stored 11.
		assertEquals(11, map.compute(3, v -> v + 1, 10));
		assertEquals(12, map.compute(3, v -> v + 1, 10));
		assertFalse(map.putIfAbsent(3, 99));
		assertEquals(12, map.getValue(map.find(3)));
		map.setValue(map.find(3), 5);
		assertEquals(5, map.getOrDefault(3, 0));
	}
}

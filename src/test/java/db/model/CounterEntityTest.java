/*
 * Checks named counters, per DNA account and global: a counter is absent until its first next,
 * next and decrease step it by one, and current reads it without changing it. stored() scans the
 * whole table to see the raw counter ids and values.
 */
package db.model;

import static db.LocalDynamo.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import db.LocalDynamo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class CounterEntityTest {

    @BeforeClass
    public static void startDynamo() throws Exception {
        LocalDynamo.start();
    }

    /**
     * Maps each stored counter id to its value from a full scan.
     */
    private static Map<String, Long> stored() {
        Map<String, Long> values = new HashMap<>();
        for (CounterEntity each : CounterEntity.fetchThemAll(TOKEN)) {
            values.put(each.getCounterId(), each.getValue());
        }
        return values;
    }

    @Test
    public void perAccountCounterCountsUnderNameAndDnaId() {
        // Null before the first next; the first next yields 1.
        assertNull(CounterEntity.current("likes", "dna-c", TOKEN));
        assertEquals(Long.valueOf(1), CounterEntity.next("likes", "dna-c", TOKEN));
        assertEquals(Long.valueOf(2), CounterEntity.next("likes", "dna-c", TOKEN));
        assertEquals(Long.valueOf(1), CounterEntity.decrease("likes", "dna-c", TOKEN));
        assertEquals(Long.valueOf(1), CounterEntity.current("likes", "dna-c", TOKEN));
        // A per-account counter is kept under the id "name-dnaId", here "likes-dna-c".
        assertEquals(Long.valueOf(1), stored().get("likes-dna-c"));

        // Deletion goes by id alone, so the value may be null.
        CounterEntity.deleteItems(List.of(new CounterEntity("likes-dna-c", null)), TOKEN);
        assertNull(CounterEntity.current("likes", "dna-c", TOKEN));
    }

    @Test
    public void globalCounterCountsUnderItsName() {
        assertNull(CounterEntity.currentGlobalCounter("accounts", TOKEN));
        assertEquals(Long.valueOf(1), CounterEntity.nextGlobalCounter("accounts", TOKEN));
        assertEquals(Long.valueOf(2), CounterEntity.nextGlobalCounter("accounts", TOKEN));
        assertEquals(Long.valueOf(1), CounterEntity.decreaseGlobalCounter("accounts", TOKEN));
        assertEquals(Long.valueOf(1), CounterEntity.currentGlobalCounter("accounts", TOKEN));
        // A global counter is kept under its bare name.
        assertEquals(Long.valueOf(1), stored().get("accounts"));
    }
}

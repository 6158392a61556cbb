/*
 * Checks the bucket of DNA account ids: an id is stored once however often it is added, and single
 * and batch deletion remove it. bucketIds scans the whole table and keeps only this test's ids,
 * sorted, so they compare as a list.
 */
package db.model;

import static db.LocalDynamo.TOKEN;
import static org.junit.Assert.assertEquals;

import db.LocalDynamo;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DnaAccountIDBucketEntityTest {

    @BeforeClass
    public static void startDynamo() throws Exception {
        LocalDynamo.start();
    }

    private static List<String> bucketIds() {
        List<String> ids = new ArrayList<>();
        for (DnaAccountIDBucketEntity each : DnaAccountIDBucketEntity.fetchThemAll(TOKEN)) {
            // The table is shared by the whole run, so only ids with this test's prefix count.
            if (each.getDnaAccountId().startsWith("bucket-")) {
                ids.add(each.getDnaAccountId());
            }
        }
        // A null comparator sorts in natural order, since a scan returns rows in no set order.
        ids.sort(null);
        return ids;
    }

    @Test
    public void bucketKeepsEachIdOnceUntilDeleted() {
        DnaAccountIDBucketEntity.addToBucket("bucket-1", TOKEN);
        // The second add of the same id leaves a single row.
        DnaAccountIDBucketEntity.addToBucket("bucket-1", TOKEN);
        DnaAccountIDBucketEntity.addToBucket("bucket-2", TOKEN);
        DnaAccountIDBucketEntity.addToBucket("bucket-3", TOKEN);
        assertEquals(List.of("bucket-1", "bucket-2", "bucket-3"), bucketIds());

        DnaAccountIDBucketEntity.deleteById("bucket-2", TOKEN);
        assertEquals(List.of("bucket-1", "bucket-3"), bucketIds());
        DnaAccountIDBucketEntity.deleteItems(List.of(new DnaAccountIDBucketEntity("bucket-1"), new DnaAccountIDBucketEntity("bucket-3")), TOKEN);
        assertEquals(List.of(), bucketIds());
    }
}

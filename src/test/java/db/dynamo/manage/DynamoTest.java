/*
 * Checks the tables that Dynamo.createTables builds on the local DynamoDB endpoint: their
 * environment-prefixed names, key schemas and secondary indexes, and the capacities taken from the
 * TableProperties table. Both tests rely on LocalDynamo.start having created the "test" tables and
 * set dynamo.env; the second test switches that property to another environment and must put it
 * back.
 */
package db.dynamo.manage;

import static org.junit.Assert.assertEquals;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndexDescription;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputDescription;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.google.common.collect.Lists;

import db.LocalDynamo;
import db.dynamo.manage.conf.TableProperties;
import db.model.CounterEntity;
import db.model.DnaAccountIDBucketEntity;
import db.model.DnaUserProfileEntity;
import db.model.SocialFriendsEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class DynamoTest {

    @BeforeClass
    public static void startDynamo() throws Exception {
        LocalDynamo.start();
    }

    /**
     * Reads the table's live description from the server through the shared client, so the
     * assertions see what was actually created.
     */
    private static TableDescription describe(String tableName) {
        return Dynamo.getClient().describeTable(tableName).getTable();
    }

    /**
     * Renders a key schema as "name:TYPE" pairs in schema order joined by commas, e.g.
     * "ID:HASH,APPLICATION:RANGE", so a whole schema is compared as one string.
     */
    private static String keys(List<KeySchemaElement> keySchema) {
        List<String> keys = new ArrayList<>();
        for (KeySchemaElement each : keySchema) {
            keys.add(each.getAttributeName() + ":" + each.getKeyType());
        }
        return String.join(",", keys);
    }

    @Test
    public void createsTablesWithKeysAndIndexesUnderTheEnvironment() {
        // The prefix comes from the dynamo.env property, which LocalDynamo sets to "test".
        assertEquals("test.dna.account", Dynamo.getFinalTableName(DnaUserProfileEntity.class));
        assertEquals("ID:HASH,APPLICATION:RANGE", keys(describe("test.dna.account").getKeySchema()));
        assertEquals("ID:HASH", keys(describe("test.dna.counters").getKeySchema()));
        assertEquals("ID:HASH,TABLE:RANGE", keys(describe(TableProperties.TABLE_NAME).getKeySchema()));

        String friends = Dynamo.getFinalTableName(SocialFriendsEntity.class);
        TableDescription description = describe(friends);
        assertEquals("ID:HASH,FRIEND_ID:RANGE", keys(description.getKeySchema()));
        // Each of the three local indexes must project all attributes, so a query on an index
        // returns whole rows.
        assertEquals(3, description.getLocalSecondaryIndexes().size());
        for (LocalSecondaryIndexDescription each : description.getLocalSecondaryIndexes()) {
            assertEquals("ALL", each.getProjection().getProjectionType());
        }

        String dnaId = "dna-table-test";
        // One stored friend is enough to show that each index can be queried by the ID hash key.
        SocialFriendsEntity.saveList(Lists.newArrayList(
                new SocialFriendsEntity(dnaId, "fb_1", "Ann", null, null, null, null, "Facebook", 0)), LocalDynamo.TOKEN);
        Condition hashKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ)
                .withAttributeValueList(new AttributeValue().withS(dnaId));
        for (String eachIndex : new String[]{"NAME", "NAME_LC", "NETWORK_NAME_LC"}) {
            // Ascending query of up to 10 rows on the named index; the returned map holds the rows
            // and the last evaluated key.
            Map<String, List<Map<String, AttributeValue>>> result = DynamoCommon.querySortedBySecondIndex(friends,
                    Map.of("ID", hashKeyCondition), 10, null, eachIndex, true, LocalDynamo.TOKEN);
            assertEquals(eachIndex, "fb_1", result.get("QUERY_RESULT_KEY").get(0).get("FRIEND_ID").getS());
            // An empty last evaluated key means the single row fit in one page and nothing is left
            // to read.
            assertEquals(eachIndex, 0, result.get("QUERY_LAST_EVALUATED_KEY").size());
        }
    }

    @Test
    public void takesCapacitiesFromTheEnvironmentsTableProperties() throws Exception {
        TableProperties properties = new TableProperties("captest", "dna.counters", 3L, 4L, 4294967295L, 10L);
        Map<String, AttributeValue> row = properties.toAttributeMap();
        // 4294967295 is above the int range, so this checks that the maximum read capacity is
        // written as the full long.
        assertEquals("4294967295", row.get(TableProperties.MAX_READ_CAPACITY).getN());
        DynamoCommon.putItem(TableProperties.TABLE_NAME, row, LocalDynamo.TOKEN);

        // createTables now builds a second set of tables for "captest" and takes each table's
        // capacities from that environment's rows.
        System.setProperty("dynamo.env", "captest");
        try {
            Dynamo.createTables(LocalDynamo.TOKEN);
            ProvisionedThroughputDescription counters = describe(Dynamo.getFinalTableName(CounterEntity.class)).getProvisionedThroughput();
            assertEquals(3L, (long) counters.getReadCapacityUnits());
            assertEquals(4L, (long) counters.getWriteCapacityUnits());
            // There is no "captest" row for the bucket table, and the test expects it to get one
            // read and one write unit.
            ProvisionedThroughputDescription bucket = describe(Dynamo.getFinalTableName(DnaAccountIDBucketEntity.class)).getProvisionedThroughput();
            assertEquals(1L, (long) bucket.getReadCapacityUnits());
            assertEquals(1L, (long) bucket.getWriteCapacityUnits());
        } finally {
            // Restored in finally because LocalDynamo starts only once and the other tests expect
            // the "test" tables.
            System.setProperty("dynamo.env", "test");
        }
    }
}

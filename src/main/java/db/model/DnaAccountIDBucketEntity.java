/*
 * Stores DNA account IDs in the table that Dynamo.getFinalTableName resolves for this class, as
 * items whose only attribute is ID. addToBucket writes one ID through toAttributeMap and
 * DynamoCommon.putItem. fetchThemAll pages through a scan of the whole table and rebuilds each ID
 * with fromAttributeMap. deleteById and deleteItems remove IDs one at a time or in batches.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import db.annotation.DynamoEntity;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DynamoEntity(tableName = "dna.ids.bucket")
public class DnaAccountIDBucketEntity {

    private static final Logger logger = LoggerFactory.getLogger(DnaAccountIDBucketEntity.class);

    private String dnaAccountId;

    public DnaAccountIDBucketEntity(String dnaAccountId) {
        this.dnaAccountId = dnaAccountId;
    }

    public String getDnaAccountId() {
        return dnaAccountId;
    }

    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> map = new HashMap<>();
        map.put("ID", new AttributeValue().withS(dnaAccountId));
        return map;
    }

    public static DnaAccountIDBucketEntity fromAttributeMap(Map<String, AttributeValue> map) {

        // A row without ID makes getS() throw a NullPointerException. No other attribute is read.
        String dnaAccountId = map.get("ID").getS();
        return new DnaAccountIDBucketEntity(dnaAccountId);
    }

    public static void addToBucket(String dnaAccountId, Token token) {
        logger.info("addToBucket : dnaAccountId " + dnaAccountId);

        final String finalTableName = Dynamo.getFinalTableName(DnaAccountIDBucketEntity.class);

        DnaAccountIDBucketEntity dnaAccountIDBucketEntity = new DnaAccountIDBucketEntity(dnaAccountId);
        Map<String, AttributeValue> entity = dnaAccountIDBucketEntity.toAttributeMap();
        DynamoCommon.putItem(finalTableName, entity, token);

    }

    @Deprecated
    public static List<DnaAccountIDBucketEntity> fetchThemAll(Token token) {

        logger.debug("fetchThemAll");

        final String finalTableName = Dynamo.getFinalTableName(DnaAccountIDBucketEntity.class);

        List<DnaAccountIDBucketEntity> dnaAccountIDBucketEntities = new ArrayList<>();
        int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;

        do {

            // Only ID is requested, matching what fromAttributeMap reads, and the last key from
            // each page is fed back until none is returned.
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName,
                    Lists.newArrayList("ID"),
                    howMuch, lastEvaluatedKey, token);

            List<Map<String, AttributeValue>> itemList = map.get("SCAN_RESULT_KEY");

            // set last key for next iteration ( or null if done )
            if (map.get("SCAN_LAST_EVALUATED_KEY").isEmpty()) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = map.get("SCAN_LAST_EVALUATED_KEY").get(0);
            }

            // Rows from each page are appended in the order they arrive. An empty table gives an
            // empty list.
            for (Map<String, AttributeValue> eachItem : itemList) {
                dnaAccountIDBucketEntities.add(fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);

        return dnaAccountIDBucketEntities;
    }

    public static void deleteById(String dnaAccountId, Token token) {
        logger.debug("deleteById");

        final String finalTableName = Dynamo.getFinalTableName(DnaAccountIDBucketEntity.class);
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));
        // Deletes by ID alone, since ID is the only key attribute this class ever writes.
        DynamoCommon.deleteItem(finalTableName, key, token);
    }

    public static void deleteItems(List<DnaAccountIDBucketEntity> itemList, Token token) {
        logger.debug("deleteItems");

        final String finalTableName = Dynamo.getFinalTableName(DnaAccountIDBucketEntity.class);

        List<Map<String,AttributeValue>> keys = new ArrayList<>();
        int counter = 0;
        // Same batching as CounterEntity.deleteItems: a flush every 24 keys, then one call for any
        // remainder. Example: 30 IDs go out as 24 then 6, and an empty list sends nothing.
        for( DnaAccountIDBucketEntity eachItem: itemList ) {

            Map<String,AttributeValue> key = new HashMap<>();
            key.put( "ID", new AttributeValue().withS(eachItem.dnaAccountId));
            keys.add( key );

            if( ++counter >= 24 ) {
                // flush
                DynamoCommon.batchDelete( finalTableName, keys, token );
                // new collection
                counter = 0;
                keys = new ArrayList<>();
            }
        }

        if( counter > 0 ) {
            DynamoCommon.batchDelete( finalTableName, keys, token );
        }
    }

}

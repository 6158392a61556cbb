/*
 * Keeps named numeric counters in the table that Dynamo.getFinalTableName resolves for this class:
 * one item per counter, with the name under ID and the count under VALUE. Per-DNA counters use the
 * key counterName-dnaId and global ones use the bare name, so both kinds share one key space. The
 * current methods read an item through DynamoCommon.fetchItem. The next and decrease methods send
 * an ADD of 1 or -1 through DynamoCommon.updateSetAttributes and convert the returned item with
 * fromAttributeMap. fetchThemAll and deleteItems do bulk clean-up: a paged scan of ID and VALUE,
 * then batched deletes by key.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeAction;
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

@DynamoEntity(tableName = "dna.counters")
public class CounterEntity {

    private static final Logger logger = LoggerFactory.getLogger(CounterEntity.class);

    public static final String VALUE_ATTR_NAME = "VALUE";

    private String counterId;
    /**
     * Null when the item has no VALUE attribute, in which case toAttributeMap writes only ID.
     */
    private Long value;

    public CounterEntity(String counterId, Long value) {
        this.counterId = counterId;
        this.value = value;
    }

    public String getCounterId() {
        return counterId;
    }

    public Long getValue() {
        return value;
    }

    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> map = new HashMap<>();
        map.put("ID", new AttributeValue().withS(counterId));
        if (value != null) {
            map.put(VALUE_ATTR_NAME, new AttributeValue().withN(value.toString()));
        }
        return map;
    }

    public static CounterEntity fromAttributeMap(Map<String, AttributeValue> map) {

        // ID must be present or getS() throws a NullPointerException. VALUE is optional, but when
        // present it must be a whole number in long range for Long.valueOf.
        String counterId = map.get("ID").getS();
        Long value = map.get(VALUE_ATTR_NAME) != null ? Long.valueOf(map.get(VALUE_ATTR_NAME).getN()) : null;

        return new CounterEntity(counterId, value);
    }

    public static Long current(String counterName, String dnaId, Token token) {
        logger.info("current");

        final String finalTableName = Dynamo.getFinalTableName(CounterEntity.class);

        // Example: counterName "orders" and dnaId "42" give the key "orders-42". A null dnaId
        // makes concat throw a NullPointerException.
        String counterId = counterName.concat("-").concat(dnaId);
        Map<String, AttributeValue> keyMap = new HashMap<>();
        keyMap.put("ID", new AttributeValue().withS(counterId));

        Map<String, AttributeValue> item = DynamoCommon.fetchItem(finalTableName, keyMap, token);
        // A missing counter item yields null, not zero. An item without VALUE also yields null
        // through getValue.
        if (item == null) {
            return null;
        }
        return fromAttributeMap(item).getValue();

    }

    public static Long currentGlobalCounter(String counterName, Token token) {
        logger.info("currentGlobalCounter");

        final String finalTableName = Dynamo.getFinalTableName(CounterEntity.class);

        Map<String, AttributeValue> keyMap = new HashMap<>();
        // The bare name is the key, so a global counter called "orders-42" reads the same item as
        // the per-DNA counter "orders" for dnaId "42".
        keyMap.put("ID", new AttributeValue().withS(counterName));

        Map<String, AttributeValue> item = DynamoCommon.fetchItem(finalTableName, keyMap, token);
        if (item == null) {
            return null;
        }
        return fromAttributeMap(item).getValue();

    }

    public static Long next(String counterName, String dnaId, Token token) {
        logger.info("next");

        final String finalTableName = Dynamo.getFinalTableName(CounterEntity.class);

        String counterId = counterName.concat("-").concat(dnaId);
        Map<String, AttributeValue> keyMap = new HashMap<>();
        keyMap.put("ID", new AttributeValue().withS(counterId));

        Map<String, AttributeValue> updateAttrMap = new HashMap<>();
        // AttributeAction.ADD adds the given number to the stored one, and DynamoDB treats a
        // missing number attribute as 0. So the first call on a new counter gives 1.
        updateAttrMap.put(VALUE_ATTR_NAME, new AttributeValue().withN("1"));

        AttributeAction action = AttributeAction.ADD;

        Map<String, AttributeValue> item = DynamoCommon.updateSetAttributes(finalTableName, keyMap, updateAttrMap, action, token);
        // The result is whatever VALUE the item from updateSetAttributes holds. When that call
        // returns null, so does this method.
        if (item != null) {
            CounterEntity entity = fromAttributeMap(item);
            return entity.value;
        }

        return null;
    }

    public static Long nextGlobalCounter(String counterName, Token token) {
        logger.info("nextGlobalCounter");

        final String finalTableName = Dynamo.getFinalTableName(CounterEntity.class);

        Map<String, AttributeValue> keyMap = new HashMap<>();
        keyMap.put("ID", new AttributeValue().withS(counterName));

        Map<String, AttributeValue> updateAttrMap = new HashMap<>();
        updateAttrMap.put(VALUE_ATTR_NAME, new AttributeValue().withN("1"));

        AttributeAction action = AttributeAction.ADD;

        Map<String, AttributeValue> item = DynamoCommon.updateSetAttributes(finalTableName, keyMap, updateAttrMap, action, token);
        // Same flow as next, keyed on the bare counter name.
        if (item != null) {
            CounterEntity entity = fromAttributeMap(item);
            return entity.value;
        }

        return null;
    }

    public static Long decrease(String counterName, String dnaId, Token token) {
        logger.info("next");

        final String finalTableName = Dynamo.getFinalTableName(CounterEntity.class);

        String counterId = counterName.concat("-").concat(dnaId);
        Map<String, AttributeValue> keyMap = new HashMap<>();
        keyMap.put("ID", new AttributeValue().withS(counterId));

        Map<String, AttributeValue> updateAttrMap = new HashMap<>();
        // ADD with -1 lowers the count by one. Nothing here sets a floor, so a counter at 0 goes
        // to -1.
        updateAttrMap.put(VALUE_ATTR_NAME, new AttributeValue().withN("-1"));

        AttributeAction action = AttributeAction.ADD;

        Map<String, AttributeValue> item = DynamoCommon.updateSetAttributes(finalTableName, keyMap, updateAttrMap, action, token);
        if (item != null) {
            CounterEntity entity = fromAttributeMap(item);
            return entity.value;
        }

        return null;
    }

    public static Long decreaseGlobalCounter(String counterName, Token token) {
        logger.info("nextGlobalCounter");

        final String finalTableName = Dynamo.getFinalTableName(CounterEntity.class);

        Map<String, AttributeValue> keyMap = new HashMap<>();
        keyMap.put("ID", new AttributeValue().withS(counterName));

        Map<String, AttributeValue> updateAttrMap = new HashMap<>();
        updateAttrMap.put(VALUE_ATTR_NAME, new AttributeValue().withN("-1"));

        AttributeAction action = AttributeAction.ADD;

        // Same flow as decrease, keyed on the bare counter name.
        Map<String, AttributeValue> item = DynamoCommon.updateSetAttributes(finalTableName, keyMap, updateAttrMap, action, token);
        if (item != null) {
            CounterEntity entity = fromAttributeMap(item);
            return entity.value;
        }

        return null;
    }

    @Deprecated
    public static List<CounterEntity> fetchThemAll(Token token) {

        logger.debug("fetchThemAll");

        final String finalTableName = Dynamo.getFinalTableName(CounterEntity.class);

        List<CounterEntity> counterEntities = new ArrayList<>();
        // howMuch and the last key are passed to every scanTable call. The loop keeps calling
        // until no last key comes back, so the whole table is read whatever this value is.
        int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;

        do {

            // Only ID and VALUE are requested, which are the two attributes fromAttributeMap
            // reads.
            Map<String, List<Map<String,AttributeValue>>> map = DynamoCommon.scanTable(finalTableName,
                    Lists.newArrayList(
                            "ID",
                            VALUE_ATTR_NAME
                    ),
                    howMuch, lastEvaluatedKey, token);

            List<Map<String, AttributeValue>> itemList = map.get("SCAN_RESULT_KEY");

            // set last key for next iteration ( or null if done )
            if( map.get("SCAN_LAST_EVALUATED_KEY").isEmpty() ) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = map.get("SCAN_LAST_EVALUATED_KEY").get(0);
            }

            for (Map<String, AttributeValue> eachItem : itemList) {
                counterEntities.add(fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);

        return counterEntities;
    }

    public static void deleteItems(List<CounterEntity> itemList, Token token) {
        logger.debug("deleteItems");

        final String finalTableName = Dynamo.getFinalTableName(CounterEntity.class);

        List<Map<String,AttributeValue>> keys = new ArrayList<>();
        int counter = 0;
        // Keys are sent to batchDelete every 24 items, and any leftover keys are sent after the
        // loop. Example: 50 counters go out as 24, 24, then 2. Exactly 24 counters go out in one
        // call, because the final check then sees counter at 0. An empty list makes no calls.
        for( CounterEntity eachItem: itemList ) {

            Map<String,AttributeValue> key = new HashMap<>();
            key.put( "ID", new AttributeValue().withS(eachItem.getCounterId()));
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

/*
 * Wraps the single-item, batch, paged and update calls to DynamoDB, each made through
 * Dynamo.getClient, so all of them share one client. Each public method takes a Token only to log
 * its account id with the table name at debug level. The message string is built before the level
 * is checked, so a null token throws NullPointerException even when debug is off. Batch writes and
 * batch gets repeat until the service reports nothing unprocessed. query and scanTable shape their
 * results through page, and callers get the next page by passing the one last key back as
 * exclusiveStartKey. Both update methods build per-attribute actions and share update.
 */
package db.dynamo.manage;

import static db.constants.DynamoConstants.QUERY_LAST_EVALUATED_KEY;
import static db.constants.DynamoConstants.QUERY_RESULT_KEY;
import static db.constants.DynamoConstants.SCAN_LAST_EVALUATED_KEY;
import static db.constants.DynamoConstants.SCAN_RESULT_KEY;

import com.amazonaws.services.dynamodbv2.model.AttributeAction;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The calls every entity makes, over the one client of Dynamo. Paged calls return the items under
 * the result key and a list of zero or one last evaluated key, empty on the last page.
 */
public class DynamoCommon {

    private static final Logger logger = LoggerFactory.getLogger(DynamoCommon.class);

    /**
     * A put replaces any item with the same key as a whole, so attributes not in item are gone
     * afterwards.
     */
    public static void putItem(String tableName, Map<String, AttributeValue> item, Token token) {
        logger.debug("putItem " + tableName + " : " + token.getAccountId());
        Dynamo.getClient().putItem(tableName, item);
    }

    /**
     * Returns the item, or null when there is none.
     */
    public static Map<String, AttributeValue> fetchItem(String tableName, Map<String, AttributeValue> key, Token token) {
        logger.debug("fetchItem " + tableName + " : " + token.getAccountId());
        // getItem for a key with no item gives a result whose item is null, and that null is
        // returned as it is.
        return Dynamo.getClient().getItem(tableName, key).getItem();
    }

    public static void deleteItem(String tableName, Map<String, AttributeValue> key, Token token) {
        logger.debug("deleteItem " + tableName + " : " + token.getAccountId());
        // Deleting a key that has no item is not an error in DynamoDB, so this returns normally
        // for absent keys too.
        Dynamo.getClient().deleteItem(tableName, key);
    }

    /**
     * All keys go into one batchWriteItem request for one table, with no splitting. Callers must
     * keep within the service's limit of 25 requests per batch write.
     */
    public static void batchDelete(String tableName, List<Map<String, AttributeValue>> keys, Token token) {
        List<WriteRequest> requests = new ArrayList<>();
        for (Map<String, AttributeValue> eachKey : keys) {
            requests.add(new WriteRequest(new DeleteRequest(eachKey)));
        }
        Map<String, List<WriteRequest>> requestItems = new HashMap<>();
        requestItems.put(tableName, requests);
        batchWriteRequests(requestItems, token);
    }

    /**
     * Maps each table name to the whole items to put in it, so one call can write to several
     * tables. The 25-request limit applies to the total across all tables.
     */
    public static void batchWrite(Map<String, List<Map<String, AttributeValue>>> items, Token token) {
        Map<String, List<WriteRequest>> requestItems = new HashMap<>();
        for (Map.Entry<String, List<Map<String, AttributeValue>>> eachTable : items.entrySet()) {
            List<WriteRequest> requests = new ArrayList<>();
            for (Map<String, AttributeValue> eachItem : eachTable.getValue()) {
                requests.add(new WriteRequest(new PutRequest(eachItem)));
            }
            requestItems.put(eachTable.getKey(), requests);
        }
        batchWriteRequests(requestItems, token);
    }

    private static void batchWriteRequests(Map<String, List<WriteRequest>> requestItems, Token token) {
        logger.debug("batchWrite " + requestItems.keySet() + " : " + token.getAccountId());
        // Unprocessed requests are sent again until none remain.
        while (!requestItems.isEmpty()) {
            BatchWriteItemResult result = Dynamo.getClient().batchWriteItem(requestItems);
            // Only the requests the service left unprocessed are sent on the next round, so items
            // already written are not written twice. Rounds follow one another immediately, with
            // no pause between them.
            requestItems = result.getUnprocessedItems();
        }
    }

    /**
     * Returns the items found for each table asked for, an empty list where none was found.
     */
    public static Map<String, List<Map<String, AttributeValue>>> batchGet(Map<String, List<Map<String, AttributeValue>>> keys, Token token) {
        logger.debug("batchGet " + keys.keySet() + " : " + token.getAccountId());
        Map<String, List<Map<String, AttributeValue>>> result = new HashMap<>();
        Map<String, KeysAndAttributes> requestItems = new HashMap<>();
        for (Map.Entry<String, List<Map<String, AttributeValue>>> eachTable : keys.entrySet()) {
            // An empty list is put in first for every requested table. This way a table with no
            // hits still appears in the result, and result.get below never returns null for a
            // table the response names.
            result.put(eachTable.getKey(), new ArrayList<>());
            // Keys must be full primary keys, and one call may ask for at most 100 keys in all,
            // the service limit per batch get.
            requestItems.put(eachTable.getKey(), new KeysAndAttributes().withKeys(eachTable.getValue()));
        }
        // Unprocessed keys are asked for again until none remain.
        while (!requestItems.isEmpty()) {
            BatchGetItemResult batchResult = Dynamo.getClient().batchGetItem(requestItems);
            for (Map.Entry<String, List<Map<String, AttributeValue>>> eachTable : batchResult.getResponses().entrySet()) {
                // Items are appended in the order they arrive, which need not match the order of
                // the keys asked for.
                result.get(eachTable.getKey()).addAll(eachTable.getValue());
            }
            requestItems = batchResult.getUnprocessedKeys();
        }
        return result;
    }

    public static Map<String, List<Map<String, AttributeValue>>> query(String tableName, Map<String, Condition> keyConditions, int limit,
                                                                       Map<String, AttributeValue> exclusiveStartKey, boolean scanIndexForward, Token token) {
        // A null index name makes the query run against the table's own key.
        return querySortedBySecondIndex(tableName, keyConditions, limit, exclusiveStartKey, null, scanIndexForward, token);
    }

    /**
     * Queries the local secondary index of the given attribute, or the table itself when it is
     * null.
     */
    public static Map<String, List<Map<String, AttributeValue>>> querySortedBySecondIndex(String tableName, Map<String, Condition> keyConditions, int limit,
                                                                                          Map<String, AttributeValue> exclusiveStartKey, String indexAttributeName,
                                                                                          boolean scanIndexForward, Token token) {
        logger.debug("query " + tableName + " index " + indexAttributeName + " : " + token.getAccountId());
        // limit must be at least 1 and caps the items read per call. A null exclusiveStartKey
        // starts at the first item, and scanIndexForward false returns sort keys in descending
        // order.
        QueryRequest request = new QueryRequest(tableName).withKeyConditions(keyConditions).withLimit(limit)
                .withExclusiveStartKey(exclusiveStartKey).withScanIndexForward(scanIndexForward);
        if (indexAttributeName != null) {
            // For example, "createdAt" queries "createdAt-index", the same name createTables gave
            // that index.
            request.withIndexName(Dynamo.getIndexName(indexAttributeName));
        }
        QueryResult result = Dynamo.getClient().query(request);
        return page(QUERY_RESULT_KEY, result.getItems(), QUERY_LAST_EVALUATED_KEY, result.getLastEvaluatedKey());
    }

    public static Map<String, List<Map<String, AttributeValue>>> scanTable(String tableName, List<String> attributesToGet, int limit,
                                                                           Map<String, AttributeValue> exclusiveStartKey, Token token) {
        logger.debug("scanTable " + tableName + " : " + token.getAccountId());
        // attributesToGet limits the attributes returned for each item. A scan walks the whole
        // table page by page, not in sort-key order.
        ScanResult result = Dynamo.getClient().scan(new ScanRequest(tableName).withAttributesToGet(attributesToGet)
                .withLimit(limit).withExclusiveStartKey(exclusiveStartKey));
        return page(SCAN_RESULT_KEY, result.getItems(), SCAN_LAST_EVALUATED_KEY, result.getLastEvaluatedKey());
    }

    /**
     * For example, items [a, b] with last key {id: x} give {resultKey: [a, b], lastKeyName: [{id:
     * x}]}. On the last page the list is empty rather than null, so callers test isEmpty.
     */
    private static Map<String, List<Map<String, AttributeValue>>> page(String resultKey, List<Map<String, AttributeValue>> items,
                                                                       String lastEvaluatedKeyName, Map<String, AttributeValue> lastEvaluatedKey) {
        Map<String, List<Map<String, AttributeValue>>> page = new HashMap<>();
        page.put(resultKey, items);
        List<Map<String, AttributeValue>> lastEvaluatedKeyList = new ArrayList<>();
        // A null last key and an empty one both mean there is no further page.
        if (lastEvaluatedKey != null && !lastEvaluatedKey.isEmpty()) {
            lastEvaluatedKeyList.add(lastEvaluatedKey);
        }
        page.put(lastEvaluatedKeyName, lastEvaluatedKeyList);
        return page;
    }

    /**
     * Puts each attribute with a value and deletes each attribute whose value is null. Returns all
     * attributes of the item after the update.
     */
    public static Map<String, AttributeValue> updateMultipleAttributes(String tableName, Map<String, AttributeValue> key,
                                                                       Map<String, AttributeValue> attributes, Token token) {
        Map<String, AttributeValueUpdate> updates = new HashMap<>();
        for (Map.Entry<String, AttributeValue> eachAttribute : attributes.entrySet()) {
            // A null value becomes DELETE, which removes the attribute, and any other value
            // becomes PUT, which overwrites it. For example, {name: "Ann", bio: null} sets name
            // and removes bio. Key attributes cannot be updated, so they must not appear here.
            AttributeAction action = eachAttribute.getValue() != null ? AttributeAction.PUT : AttributeAction.DELETE;
            updates.put(eachAttribute.getKey(), new AttributeValueUpdate(eachAttribute.getValue(), action));
        }
        return update(tableName, key, updates, token);
    }

    /**
     * Applies the one action to every attribute: ADD to counters and sets, DELETE from sets.
     * Returns all attributes of the item after the update.
     */
    public static Map<String, AttributeValue> updateSetAttributes(String tableName, Map<String, AttributeValue> key,
                                                                  Map<String, AttributeValue> attributes, AttributeAction action, Token token) {
        Map<String, AttributeValueUpdate> updates = new HashMap<>();
        for (Map.Entry<String, AttributeValue> eachAttribute : attributes.entrySet()) {
            // Every attribute gets the same action. For example, ADD with N "1" raises a counter
            // by 1, and a counter that does not exist yet starts from 0.
            updates.put(eachAttribute.getKey(), new AttributeValueUpdate(eachAttribute.getValue(), action));
        }
        return update(tableName, key, updates, token);
    }

    private static Map<String, AttributeValue> update(String tableName, Map<String, AttributeValue> key,
                                                      Map<String, AttributeValueUpdate> updates, Token token) {
        logger.debug("update " + tableName + " " + updates.keySet() + " : " + token.getAccountId());
        // ALL_NEW makes getAttributes hold the whole item after the write. UpdateItem creates the
        // item when no item has this key.
        return Dynamo.getClient().updateItem(new UpdateItemRequest(tableName, key, updates, ReturnValue.ALL_NEW)).getAttributes();
    }
}

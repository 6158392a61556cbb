/*
 * Stores, loads, updates and deletes access-token records for an account in a DynamoDB table whose
 * key combines the account ID with an application name. Timestamps are held as Joda LocalDateTime
 * values and written as their ISO strings, which fromAttributeMap parses back, so every read path
 * shares that one converter. Single-item methods resolve the table name through Dynamo and go
 * through DynamoCommon with the caller's Token. Bulk deletes and bulk reads split their keys into
 * batches of at most 24. The scan-all method pages through the table until no continuation key
 * comes back.
 */
package db.model.fb;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import db.annotation.DynamoEntity;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.base.BaseToken;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Items are keyed by ID plus the APPLICATION range attribute, so one account can hold a separate
 * token for each application.
 */
@DynamoEntity(tableName = "facebook.token", rangeKeyName = "APPLICATION")
public class FacebookTokenEntity extends BaseToken {

    private static final Logger logger = LoggerFactory.getLogger(FacebookTokenEntity.class);

    /**
     * All values are passed unchanged to BaseToken. The last argument is the application that
     * forms the range-key half of the item key.
     */
    public FacebookTokenEntity(String fbAccountId, String accessToken, LocalDateTime timeWhenTokenWillBeExpired,
                               LocalDateTime refreshDateTime, LocalDateTime timeWhenTokenWasUpdated, String application) {
        super(fbAccountId, accessToken, timeWhenTokenWillBeExpired, refreshDateTime, timeWhenTokenWasUpdated, application);
    }

    /**
     * Builds a new entity from the source's getter values, field by field.
     */
    public static FacebookTokenEntity createCopy(FacebookTokenEntity facebookTokenEntity) {
        return new FacebookTokenEntity(facebookTokenEntity.getAccountId(), facebookTokenEntity.getAccessToken(), facebookTokenEntity.getTimeWhenTokenWillBeExpired(), facebookTokenEntity.getRefreshDateTime(), facebookTokenEntity.getTimeWhenTokenWasUpdated(), facebookTokenEntity.getApplication());
    }

    /**
     * Turns a raw DynamoDB item into an entity. It is used by every read path in this class.
     */
    public static FacebookTokenEntity fromAttributeMap(Map<String, AttributeValue> map) {
        // ID and APPLICATION are read without a null check, so an item missing either key
        // attribute throws a NullPointerException.
        String fbAccountId = map.get("ID").getS();
        String application = map.get("APPLICATION").getS();
        // The remaining attributes are optional, and each absent one becomes null.
        String accessToken = map.get("ACCESS_TOKEN") != null ? map.get("ACCESS_TOKEN").getS() : null;
        String timeWhenTokenWillBeExpiredAsString = map.get("EXPIRE_TIME") != null ? map.get("EXPIRE_TIME").getS() : null;
        String refreshDateAsString = map.get("REFRESH_DATE") != null ? map.get("REFRESH_DATE").getS() : null;
        String timeWhenTokenWasUpdatedAsString = map.get("WAS_UPDATED_AT") != null ? map.get("WAS_UPDATED_AT").getS() : null;

        // LocalDateTime.parse reads the ISO text that LocalDateTime.toString writes in create and
        // updateToken.
        LocalDateTime timeWhenTokenWillBeExpired = timeWhenTokenWillBeExpiredAsString != null ?
                LocalDateTime.parse(timeWhenTokenWillBeExpiredAsString) : null;

        LocalDateTime refreshDate = refreshDateAsString != null ? LocalDateTime.parse(refreshDateAsString) : null;
        LocalDateTime timeWhenTokenWasUpdated = timeWhenTokenWasUpdatedAsString != null ? LocalDateTime.parse(timeWhenTokenWasUpdatedAsString) : null;

        return new FacebookTokenEntity(fbAccountId, accessToken, timeWhenTokenWillBeExpired, refreshDate,
                timeWhenTokenWasUpdated, application);
    }

    /**
     * Builds the entity, writes its full attribute map as one item, and returns the in-memory
     * entity rather than re-reading it.
     */
    public static FacebookTokenEntity create(String fbAccountId, String accessToken, LocalDateTime timeWhenTokenWillBeExpired,
                                             LocalDateTime refreshDateTime, Token token) {
        logger.debug("create fbAccountId : " + fbAccountId);

        String finalTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);

        // The update time is stamped with the current local time. The application comes from the
        // token, so the stored range key matches later fetchById calls made with a token for the
        // same application.
        FacebookTokenEntity facebookTokenEntity = new FacebookTokenEntity(fbAccountId, accessToken,
                timeWhenTokenWillBeExpired, refreshDateTime, LocalDateTime.now(), token.getSourceApplication());

        Map<String, AttributeValue> attributeValueMap = facebookTokenEntity.toAttributeMap();

        DynamoCommon.putItem(finalTableName, attributeValueMap, token);

        return facebookTokenEntity;
    }

    /**
     * Reads one item by its composite key and returns null when DynamoCommon reports no item.
     */
    public static FacebookTokenEntity fetchById(String fbAccountId, Token token) {
        logger.debug("fetchById fbAccountId : " + fbAccountId);

        String finalTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);

        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(fbAccountId));
        // The range key comes from the caller's token, so the lookup only finds the token stored
        // for that same application.
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

        Map<String, AttributeValue> attributeValueMap = DynamoCommon.fetchItem(finalTableName, key, token);

        if (attributeValueMap == null) {
            return null;
        }

        return fromAttributeMap(attributeValueMap);
    }

    /**
     * Changes the token attributes of an existing item and returns the entity parsed from the map
     * that updateMultipleAttributes returns, or null if that map is null.
     */
    public static FacebookTokenEntity updateToken(String fbAccountId, String accessToken,
                                                  LocalDateTime timeWhenTokenWillBeExpired, LocalDateTime refreshDateTime,
                                                  Token token) {

        String finalTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);

        Map<String, AttributeValue> updatedItems = new HashMap<>();
        updatedItems.put("ACCESS_TOKEN", new AttributeValue().withS(accessToken));

        // A null expiry or refresh time is left out of the update map, so that attribute is not
        // part of this update.
        if (timeWhenTokenWillBeExpired != null) {
            updatedItems.put("EXPIRE_TIME", new AttributeValue().withS(timeWhenTokenWillBeExpired.toString()));
        }

        if (refreshDateTime != null) {
            updatedItems.put("REFRESH_DATE", new AttributeValue().withS(refreshDateTime.toString()));
        }

        // WAS_UPDATED_AT is always set to the current time on each update.
        updatedItems.put("WAS_UPDATED_AT", new AttributeValue().withS(LocalDateTime.now().toString()));

        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(fbAccountId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

        Map<String, AttributeValue> entity = DynamoCommon.updateMultipleAttributes(finalTableName, key, updatedItems, token);

        if (entity == null) {
            return null;
        }

        return fromAttributeMap(entity);
    }

    /**
     * Deletes the given entities in batches by their composite keys. An empty list makes no calls.
     */
    public static void deleteItems(List<FacebookTokenEntity> itemList, Token token) {
        logger.debug("deleteItems");

        String finalTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);

        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        int counter = 0;
        for (FacebookTokenEntity eachItem : itemList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));
            // Unlike the fetch methods, the range key is taken from each entity's own application
            // and not from the token.
            key.put("APPLICATION", new AttributeValue().withS(eachItem.getApplication()));

            keys.add(key);

            counter++;
            // The batch is sent once it holds 24 keys. For example, 50 items give calls with 24,
            // 24 and then 2 keys, the last of them made after the loop.
            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);

                counter = 0;
                // A new list is started instead of clearing the old one, because the old list was
                // handed to batchDelete.
                keys = new ArrayList<>();
            }
        }

        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    /**
     * Reads every item in the table page by page and returns them all in one list.
     */
    @Deprecated
    public static List<FacebookTokenEntity> fetchThemAll(Token token) {
        logger.debug("fetchThemAll");

        String finalTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);

        List<FacebookTokenEntity> facebookTokenEntityList = new ArrayList<>();

        // Each scan call asks for up to 50 items.
        int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;

        do {
            // The projection lists exactly the attributes that fromAttributeMap reads.
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName,
                    Lists.newArrayList("ID", "ACCESS_TOKEN", "EXPIRE_TIME", "REFRESH_DATE",
                            "WAS_UPDATED_AT", "APPLICATION"), howMuch, lastEvaluatedKey, token);

            List<Map<String, AttributeValue>> itemList = map.get("SCAN_RESULT_KEY");

            // An empty SCAN_LAST_EVALUATED_KEY list marks the last page. Otherwise its first map
            // is passed to the next scan call.
            if (!map.get("SCAN_LAST_EVALUATED_KEY").isEmpty()) {
                lastEvaluatedKey = map.get("SCAN_LAST_EVALUATED_KEY").get(0);
            } else {
                lastEvaluatedKey = null;
            }

            for (Map<String, AttributeValue> eachItem : itemList) {
                facebookTokenEntityList.add(fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);

        return facebookTokenEntityList;
    }

    /**
     * Fetches the token items for many account IDs, all under the token's application. IDs with no
     * stored item are simply absent from the result.
     */
    public static List<FacebookTokenEntity> fetchByIdList(List<String> idList, Token token) {
        logger.debug("fetchByIdList");

        List<FacebookTokenEntity> result = new ArrayList<>();

        String finalTableName = Dynamo.getFinalTableName(FacebookTokenEntity.class);

        // batchGet takes keys grouped by table name, so the key list sits under the resolved table
        // name.
        Map<String, List<Map<String, AttributeValue>>> keyMap = new HashMap<>();

        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        keyMap.put(finalTableName, keys);


        Map<String, List<Map<String, AttributeValue>>> finalResponse = new HashMap<>();
        int itemCounter = 0;

        for (String eachId : idList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachId));
            key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

            keys.add(key);
            itemCounter++;

            // Every 24 keys, the batch is read and its items are appended to finalResponse under
            // the table name.
            if (itemCounter >= 24) {
                itemCounter = 0;

                Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);

                // Fresh map and list objects are created because the previous ones were passed to
                // batchGet.
                keyMap = new HashMap<>();
                keys = new ArrayList<>();
                keyMap.put(finalTableName, keys);

                List<Map<String, AttributeValue>> existingItems = finalResponse.get(finalTableName);
                if (existingItems == null) {
                    existingItems = new ArrayList<>();
                    finalResponse.put(finalTableName, existingItems);
                }

                existingItems.addAll(response.get(finalTableName));
            }
        }

        // Any remaining keys, fewer than 24, are read in one final call.
        if (itemCounter > 0) {
            Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);

            keyMap = new HashMap<>();
            keys = new ArrayList<>();
            keyMap.put(finalTableName, keys);

            List<Map<String, AttributeValue>> existingItems = finalResponse.get(finalTableName);
            if (existingItems == null) {
                existingItems = new ArrayList<>();
                finalResponse.put(finalTableName, existingItems);
            }

            existingItems.addAll(response.get(finalTableName));
        }

        List<Map<String, AttributeValue>> items = finalResponse.get(finalTableName);

        // An empty ID list, or no matching items, yields an empty list and not null.
        if (items == null || items.isEmpty()) {
            return result;
        }

        for (Map<String, AttributeValue> eachItem : items) {
            result.add(fromAttributeMap(eachItem));
        }

        return result;
    }

}

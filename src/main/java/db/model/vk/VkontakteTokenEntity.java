/*
 * Maps VK access-token rows to and from DynamoDB attribute maps and wraps the table operations on
 * them. Every read, update and delete addresses a row by ID plus APPLICATION, so one account can
 * hold a separate token per application. The single-row and ID-list lookups take APPLICATION from
 * the Token's source application. Writes go through toAttributeMap, reads come back through
 * fromAttributeMap, and the batch methods cut their input into chunks of at most 24 keys before
 * calling DynamoCommon. Timestamps are stored as LocalDateTime strings and parsed back on read.
 */
package db.model.vk;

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
 * Rows live in this table with APPLICATION as the range key; every key map built below pairs it
 * with ID. Each method gets the table name at call time from Dynamo.getFinalTableName with this
 * class.
 */
@DynamoEntity(tableName = "vkontakte.token", rangeKeyName = "APPLICATION")
public class VkontakteTokenEntity extends BaseToken {

    private static final Logger logger = LoggerFactory.getLogger(VkontakteTokenEntity.class);

    public VkontakteTokenEntity(String vkAccountId,
                                String accessToken,
                                LocalDateTime timeWhenTokenWillBeExpired,
                                LocalDateTime refreshDateTime,
                                LocalDateTime timeWhenTokenWasUpdated,
                                String application) {
        super(vkAccountId, accessToken, timeWhenTokenWillBeExpired, refreshDateTime, timeWhenTokenWasUpdated, application);
    }

    /**
     * Builds a separate entity holding the same six values. Joda LocalDateTime is immutable, so
     * the copy and the original can share those instances.
     */
    public static VkontakteTokenEntity createCopy(VkontakteTokenEntity vkontakteTokenEntity) {
        return new VkontakteTokenEntity(vkontakteTokenEntity.getAccountId(),
                vkontakteTokenEntity.getAccessToken(),
                vkontakteTokenEntity.getTimeWhenTokenWillBeExpired(),
                vkontakteTokenEntity.getRefreshDateTime(),
                vkontakteTokenEntity.getTimeWhenTokenWasUpdated(),
                vkontakteTokenEntity.getApplication());
    }


    /**
     * Rebuilds an entity from a stored row. ID and APPLICATION must be present: if either is
     * missing, getS() is called on null and throws NullPointerException. Every other attribute is
     * optional and becomes null when absent.
     */
    public static VkontakteTokenEntity fromAttributeMap(Map<String, AttributeValue> map) {
        String vkAccountId = map.get("ID").getS();
        String application = map.get("APPLICATION").getS();

        String accessToken = map.get("ACCESS_TOKEN") != null ? map.get("ACCESS_TOKEN").getS() : null;
        String timeWhenTokenWillBeExpiredAsString = map.get("EXPIRE_TIME") != null ? map.get("EXPIRE_TIME").getS() : null;
        String refreshDateAsString = map.get("REFRESH_DATE") != null ? map.get("REFRESH_DATE").getS() : null;
        String timeWhenTokenWasUpdatedAsString = map.get("WAS_UPDATED_AT") != null ? map.get("WAS_UPDATED_AT").getS() : null;

        // The date strings are read with Joda's ISO parser, which accepts the
        // yyyy-MM-ddTHH:mm:ss.SSS form that LocalDateTime.toString() writes in updateToken, so
        // those stored values parse back to the same time.
        LocalDateTime timeWhenTokenWillBeExpired = timeWhenTokenWillBeExpiredAsString != null ? LocalDateTime.parse(timeWhenTokenWillBeExpiredAsString) : null;
        LocalDateTime refreshDate = refreshDateAsString != null ? LocalDateTime.parse(refreshDateAsString) : null;
        LocalDateTime timeWhenTokenWasUpdated = timeWhenTokenWasUpdatedAsString != null ? LocalDateTime.parse(timeWhenTokenWasUpdatedAsString) : null;

        return new VkontakteTokenEntity(vkAccountId,
                accessToken,
                timeWhenTokenWillBeExpired,
                refreshDate,
                timeWhenTokenWasUpdated,
                application);
    }

    /**
     * Sets timeWhenTokenWasUpdated to the current local time and takes the application from the
     * token. It then writes the whole row with putItem and returns the in-memory entity without
     * rereading it.
     */
    public static VkontakteTokenEntity create(String vkAccountId,
                                              String accessToken,
                                              LocalDateTime timeWhenTokenWillBeExpired,
                                              LocalDateTime refreshDateTime,
                                              Token token) {
        logger.debug("create fbAccountId : " + vkAccountId);

        String finalTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);

        VkontakteTokenEntity vkontakteTokenEntity = new VkontakteTokenEntity(vkAccountId,
                accessToken,
                timeWhenTokenWillBeExpired,
                refreshDateTime,
                LocalDateTime.now(),
                token.getSourceApplication()
        );

        Map<String, AttributeValue> attributeValueMap = vkontakteTokenEntity.toAttributeMap();
        DynamoCommon.putItem(finalTableName, attributeValueMap, token);

        return vkontakteTokenEntity;
    }

    /**
     * Looks up one row by account ID and the token's source application. A null from fetchItem is
     * passed on as null; otherwise the row is parsed.
     */
    public static VkontakteTokenEntity fetchById(String vkAccountId, Token token) {
        logger.debug("fetchById fbAccountId : " + vkAccountId);

        String finalTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);

        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put("ID", new AttributeValue().withS(vkAccountId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

        Map<String, AttributeValue> attributeValueMap = DynamoCommon.fetchItem(finalTableName, key, token);

        if (attributeValueMap == null) {
            return null;
        }

        return fromAttributeMap(attributeValueMap);
    }

    /**
     * Changes only the token fields of a row addressed by ID and the token's application.
     * ACCESS_TOKEN and WAS_UPDATED_AT always go into the update map, while EXPIRE_TIME and
     * REFRESH_DATE are added only when non-null, so passing null sends no value for them. The map
     * returned by updateMultipleAttributes is parsed, or null is returned when there is none.
     */
    public static VkontakteTokenEntity updateToken(String vkAccountId,
                                                   String accessToken,
                                                   LocalDateTime timeWhenTokenWillBeExpired,
                                                   LocalDateTime refreshDateTime,
                                                   Token token) {

        String finalTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);

        Map<String, AttributeValue> updatedItems = new HashMap<String, AttributeValue>();
        updatedItems.put("ACCESS_TOKEN", new AttributeValue().withS(accessToken));
        if (timeWhenTokenWillBeExpired != null) {
            updatedItems.put("EXPIRE_TIME", new AttributeValue().withS(timeWhenTokenWillBeExpired.toString()));
        }
        if (refreshDateTime != null) {
            updatedItems.put("REFRESH_DATE", new AttributeValue().withS(refreshDateTime.toString()));
        }

        // The update time is taken here rather than passed in, so each call records the moment of
        // that update.
        updatedItems.put("WAS_UPDATED_AT", new AttributeValue().withS(LocalDateTime.now().toString()));

        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put("ID", new AttributeValue().withS(vkAccountId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));
        Map<String, AttributeValue> entity = DynamoCommon.updateMultipleAttributes(finalTableName, key, updatedItems, token);

        if (entity == null) {
            return null;
        } else {
            return fromAttributeMap(entity);
        }

    }

    /**
     * Deletes rows in chunks: keys collect until 24 are pending, then one batchDelete runs and a
     * fresh list starts. For 50 entities that means calls of 24, 24 and 2 keys, and an empty list
     * makes no call. Each key uses the entity's own application rather than the token's, so the
     * list may mix applications.
     */
    public static void deleteItems(List<VkontakteTokenEntity> itemList, Token token) {
        logger.debug("deleteItems");

        String finalTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);

        List<Map<String, AttributeValue>> keys = new ArrayList<Map<String, AttributeValue>>();
        int counter = 0;
        for (VkontakteTokenEntity eachItem : itemList) {
            Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));
            key.put("APPLICATION", new AttributeValue().withS(eachItem.getApplication()));
            keys.add(key);

            counter++;

            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                // A new list is created instead of clearing the old one, so the list already
                // handed to batchDelete is not changed afterward.
                keys = new ArrayList<Map<String, AttributeValue>>();
            }
        }

        // Sends the remainder of fewer than 24 keys left after the loop.
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }


    /**
     * Fetches rows for each ID under the token's application, 24 keys per batchGet call; for
     * example, 30 IDs give one call with 24 keys and one with 6. Each response's list for this
     * table is appended to finalResponse, and all collected rows are parsed at the end. An empty
     * idList makes no call and yields an empty list.
     */
    public static List<VkontakteTokenEntity> fetchByIdList(List<String> idList, Token token) {
        logger.debug("fetchByIdList");

        List<VkontakteTokenEntity> result = new ArrayList<>();

        String finalTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);

        // batchGet takes a map from table name to key list, and keys is the same list stored under
        // finalTableName, so adding to keys fills the request.
        Map<String, List<Map<String, AttributeValue>>> keyMap = new HashMap<>();
        List<Map<String, AttributeValue>> keys = new ArrayList<Map<String, AttributeValue>>();
        keyMap.put(finalTableName, keys);

        Map<String, List<Map<String, AttributeValue>>> finalResponse = new HashMap<>();

        int itemCounter = 0;
        for (String eachId : idList) {
            Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
            key.put("ID", new AttributeValue().withS(eachId));
            key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));
            keys.add(key);

            itemCounter++;

            if (itemCounter >= 24) {
                itemCounter = 0;
                Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);

                // keyMap and keys are replaced together so that the list stored in the new request
                // map is the one the loop keeps adding to.
                keyMap = new HashMap<>();
                keys = new ArrayList<Map<String, AttributeValue>>();
                keyMap.put(finalTableName, keys);

                List<Map<String, AttributeValue>> existingItems = finalResponse.get(finalTableName);
                if (existingItems == null) {
                    existingItems = new ArrayList<>();
                    finalResponse.put(finalTableName, existingItems);
                }
                existingItems.addAll(response.get(finalTableName));

            }
        }

        if (itemCounter > 0) {
            Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);

            keyMap = new HashMap<>();
            keys = new ArrayList<Map<String, AttributeValue>>();
            keyMap.put(finalTableName, keys);

            List<Map<String, AttributeValue>> existingItems = finalResponse.get(finalTableName);
            if (existingItems == null) {
                existingItems = new ArrayList<>();
                finalResponse.put(finalTableName, existingItems);
            }
            existingItems.addAll(response.get(finalTableName));
        }

        // Stays null when no batch ran, which the check below turns into an empty result.
        List<Map<String, AttributeValue>> items = finalResponse.get(finalTableName);

        if (items != null && !items.isEmpty()) {
            for (Map<String, AttributeValue> eachItem : items) {
                result.add(fromAttributeMap(eachItem));
            }
        }

        return result;

    }


    /**
     * Reads the whole table in scan pages of 50, asking only for the six token attributes, and
     * parses every returned row.
     */
    @Deprecated
    public static List<VkontakteTokenEntity> fetchThemAll(Token token) {

        logger.debug("fetchThemAll");

        String finalTableName = Dynamo.getFinalTableName(VkontakteTokenEntity.class);

        List<VkontakteTokenEntity> vkontakteTokenEntityList = new ArrayList<VkontakteTokenEntity>();

        int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;
        do {
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName, Lists.newArrayList("ID",
                            "ACCESS_TOKEN",
                            "EXPIRE_TIME",
                            "REFRESH_DATE",
                            "WAS_UPDATED_AT",
                            "APPLICATION"
                    ),
                    howMuch,
                    lastEvaluatedKey, token
            );
            // scanTable returns the page's rows under SCAN_RESULT_KEY and a list under
            // SCAN_LAST_EVALUATED_KEY whose first entry is the cursor for the next call. An empty
            // list sets the cursor to null, which ends the do-while after this page's rows are
            // added.
            List<Map<String, AttributeValue>> itemList = map.get("SCAN_RESULT_KEY");
            if (!map.get("SCAN_LAST_EVALUATED_KEY").isEmpty()) {
                lastEvaluatedKey = map.get("SCAN_LAST_EVALUATED_KEY").get(0);
            } else {
                lastEvaluatedKey = null;
            }

            for (Map<String, AttributeValue> eachItem : itemList) {
                vkontakteTokenEntityList.add(VkontakteTokenEntity.fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);

        return vkontakteTokenEntityList;
    }

}

/*
 * Maps VK user-profile rows to and from DynamoDB attribute maps and wraps single-row, batch and
 * full-scan operations on them. Rows are keyed by ID plus APPLICATION. Create, fetch and
 * batch-fetch take APPLICATION from the Token, while deleteItems takes it from each entity. Writes
 * are serialized through toAttributeMap and reads parsed through fromAttributeMap, and the batch
 * methods split their input into chunks of at most 24 before each DynamoCommon call. All profile
 * fields are stored as plain strings, and absent attributes are read back as null.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import db.annotation.DynamoEntity;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.base.BaseSocialNetworkUserProfile;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rows live in this table with APPLICATION as the range key; every key map built below pairs
 * APPLICATION with ID.
 */
@DynamoEntity(tableName = "vkontakte.user.profile", rangeKeyName = "APPLICATION")
public class VkontakteUserProfileEntity extends BaseSocialNetworkUserProfile {

    private static final Logger logger = LoggerFactory.getLogger(VkontakteUserProfileEntity.class);

    public VkontakteUserProfileEntity(String accountId,
                                      String name,
                                      String gender,
                                      String locale,
                                      String email,
                                      String pictureUrl,
                                      String dnaId,
                                      String birthdayDate,
                                      String relation,
                                      String application) {
        super(accountId, name, gender, locale, email, pictureUrl, dnaId, birthdayDate, relation, application);
    }

    /**
     * Copies all ten constructor values into a new entity. They are all immutable Strings, so the
     * copy shares no mutable state with the original.
     */
    public static VkontakteUserProfileEntity createCopy(VkontakteUserProfileEntity vkontakteUserProfileEntity) {
        return new VkontakteUserProfileEntity(vkontakteUserProfileEntity.getAccountId(),
                vkontakteUserProfileEntity.getName(),
                vkontakteUserProfileEntity.getGender(),
                vkontakteUserProfileEntity.getLocale(),
                vkontakteUserProfileEntity.getEmail(),
                vkontakteUserProfileEntity.getPictureUrl(),
                vkontakteUserProfileEntity.getDnaId(),
                vkontakteUserProfileEntity.getBirthdayDate(),
                vkontakteUserProfileEntity.getRelation(),
                vkontakteUserProfileEntity.getApplication());
    }

    /**
     * Works like createCopy except that the DNA_ID value is replaced by newDnaId. The copy keeps
     * the original's ID and application, so it has the same key pair.
     */
    public static VkontakteUserProfileEntity createCopyMappedToDifferentDnaAccount(VkontakteUserProfileEntity vkontakteUserProfileEntity, String newDnaId) {
        return new VkontakteUserProfileEntity(vkontakteUserProfileEntity.getAccountId(),
                vkontakteUserProfileEntity.getName(),
                vkontakteUserProfileEntity.getGender(),
                vkontakteUserProfileEntity.getLocale(),
                vkontakteUserProfileEntity.getEmail(),
                vkontakteUserProfileEntity.getPictureUrl(),
                newDnaId,
                vkontakteUserProfileEntity.getBirthdayDate(),
                vkontakteUserProfileEntity.getRelation(),
                vkontakteUserProfileEntity.getApplication());
    }

    /**
     * Only ID and APPLICATION are required: if either is missing, getS() is called on null and
     * throws NullPointerException. The eight other attributes, including BDATE for the birthday,
     * become null when absent.
     */
    public static VkontakteUserProfileEntity fromAttributeMap(Map<String, AttributeValue> map) {
        String vkAccountId = map.get("ID").getS();
        String application = map.get("APPLICATION").getS();

        String name = map.get("NAME") != null ? map.get("NAME").getS() : null;
        String gender = map.get("GENDER") != null ? map.get("GENDER").getS() : null;
        String locale = map.get("LOCALE") != null ? map.get("LOCALE").getS() : null;
        String email = map.get("EMAIL") != null ? map.get("EMAIL").getS() : null;
        String picture = map.get("PICTURE") != null ? map.get("PICTURE").getS() : null;
        String dnaId = map.get("DNA_ID") != null ? map.get("DNA_ID").getS() : null;
        String birthdayDate = map.get("BDATE") != null ? map.get("BDATE").getS() : null;
        String relation = map.get("RELATION") != null ? map.get("RELATION").getS() : null;

        return new VkontakteUserProfileEntity(vkAccountId, name, gender, locale, email, picture, dnaId, birthdayDate, relation, application);
    }

    /**
     * Builds an entity tagged with the token's source application and writes the full row with
     * putItem. Nothing here checks for an existing row first; what happens to one is up to
     * DynamoCommon.putItem. The in-memory entity is returned without rereading.
     */
    public static VkontakteUserProfileEntity createOrUpdate(String vkAccountId,
                                                            String name,
                                                            String gender,
                                                            String locale,
                                                            String email,
                                                            String pictureUrl,
                                                            String dnaId,
                                                            String bithdayDate,
                                                            String relation,
                                                            Token token) {

        logger.debug("createOrUpdate accountId : " + vkAccountId);

        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

        VkontakteUserProfileEntity vkontakteUserProfileEntity = new VkontakteUserProfileEntity(vkAccountId,
                name,
                gender,
                locale,
                email,
                pictureUrl,
                dnaId,
                bithdayDate,
                relation,
                token.getSourceApplication()
        );

        Map<String, AttributeValue> attributeValueMap = vkontakteUserProfileEntity.toAttributeMap();

        DynamoCommon.putItem(finalTableName, attributeValueMap, token);

        return vkontakteUserProfileEntity;
    }

    /**
     * Reads one row by account ID and the token's application. A null from fetchItem becomes null
     * here; otherwise the row is parsed.
     */
    public static VkontakteUserProfileEntity fetchById(String vkAccountId, Token token) {
        logger.debug("fetchById accountId : " + vkAccountId);

        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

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
     * Fetches profiles for a list of IDs under the token's application, sending 24 keys per
     * batchGet; for example, 50 IDs give calls with 24, 24 and 2 keys. An empty list makes no call
     * and returns an empty list.
     */
    public static List<VkontakteUserProfileEntity> fetchAllById(List<String> allIdList, Token token) {
        logger.debug("fetchAllById");

        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

        // Request map from table name to key list, as batchGet expects. keyList is the list stored
        // under finalTableName, so adding to keyList fills the request.
        Map<String, List<Map<String, AttributeValue>>> keys = new HashMap<String, List<Map<String, AttributeValue>>>();

        List<Map<String, AttributeValue>> keyList = new ArrayList<Map<String, AttributeValue>>();
        keys.put(finalTableName, keyList);

        Map<String, List<Map<String, AttributeValue>>> result = new HashMap<String, List<Map<String, AttributeValue>>>();

        int counter = 0;
        for (String eachId : allIdList) {
            Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
            key.put("ID", new AttributeValue().withS(eachId));
            key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));
            keyList.add(key);

            counter++;

            if (counter >= 24) {
                counter = 0;

                // Every table in the response is merged into result, and null lists are skipped.
                // Only the list under finalTableName is turned into entities at the end.
                Map<String, List<Map<String, AttributeValue>>> tempResult = DynamoCommon.batchGet(keys, token);
                for (String eachTable : tempResult.keySet()) {
                    List<Map<String, AttributeValue>> tempList = tempResult.get(eachTable);
                    if (tempList != null) {
                        List<Map<String, AttributeValue>> finalList = result.get(eachTable);
                        if (finalList == null) {
                            finalList = new ArrayList<Map<String, AttributeValue>>();
                            result.put(eachTable, finalList);
                        }
                        finalList.addAll(tempList);
                    }
                }

                // A fresh map and list are built rather than cleared, so the collections passed to
                // the earlier batchGet are left as they were, and keyList stays the list
                // registered in keys.
                keys = new HashMap<String, List<Map<String, AttributeValue>>>();
                keyList = new ArrayList<Map<String, AttributeValue>>();
                keys.put(finalTableName, keyList);
            }
        }

        // Flushes the final partial chunk of fewer than 24 keys, using the same merge as inside
        // the loop.
        if (counter > 0) {
            Map<String, List<Map<String, AttributeValue>>> tempResult = DynamoCommon.batchGet(keys, token);
            for (String eachTable : tempResult.keySet()) {
                List<Map<String, AttributeValue>> tempList = tempResult.get(eachTable);
                if (tempList != null) {
                    List<Map<String, AttributeValue>> finalList = result.get(eachTable);
                    if (finalList == null) {
                        finalList = new ArrayList<Map<String, AttributeValue>>();
                        result.put(eachTable, finalList);
                    }
                    finalList.addAll(tempList);
                }
            }
        }

        List<VkontakteUserProfileEntity> finalResult = new ArrayList<VkontakteUserProfileEntity>();

        // When no batch returned rows for this table, result has no entry here and an empty list
        // is returned.
        List<Map<String, AttributeValue>> resultForCurTable = result.get(finalTableName);
        if (resultForCurTable != null) {
            for (Map<String, AttributeValue> eachItem : resultForCurTable) {
                finalResult.add(fromAttributeMap(eachItem));
            }
        }

        return finalResult;
    }

    /**
     * Writes entities in batchWrite calls of at most 24 items, grouped under the table name in the
     * request map. For example, 30 entities give one call with 24 items and one with 6, and an
     * empty list writes nothing. Each item comes from the entity's own toAttributeMap, so its
     * application value is the entity's, not the token's.
     */
    public static void saveList(List<VkontakteUserProfileEntity> entities, Token token) {
        logger.debug("saveList");

        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

        Map<String, List<Map<String, AttributeValue>>> map = new HashMap<String, List<Map<String, AttributeValue>>>();
        List<Map<String, AttributeValue>> items = new ArrayList<Map<String, AttributeValue>>();
        map.put(finalTableName, items);

        int counter = 0;
        for (VkontakteUserProfileEntity eachAccount : entities) {
            items.add(eachAccount.toAttributeMap());

            counter++;

            if (counter >= 24) {
                DynamoCommon.batchWrite(map, token);
                // and clean our list
                counter = 0;
                // Replacing map and items together keeps items as the list registered in the new
                // map, which the next chunk fills.
                map = new HashMap<String, List<Map<String, AttributeValue>>>();
                items = new ArrayList<Map<String, AttributeValue>>();
                map.put(finalTableName, items);
            }
        }

        if (counter > 0) {
            DynamoCommon.batchWrite(map, token);
        }
    }

    /**
     * Deletes in chunks of 24 keys, the same way saveList writes; for example, 25 entities give
     * one call with 24 keys and one with 1. Keys use each entity's own ID and application, so the
     * list may mix applications.
     */
    public static void deleteItems(List<VkontakteUserProfileEntity> itemList, Token token) {
        logger.debug("deleteItems");

        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

        List<Map<String, AttributeValue>> keys = new ArrayList<Map<String, AttributeValue>>();
        int counter = 0;
        for (VkontakteUserProfileEntity eachItem : itemList) {
            Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));
            key.put("APPLICATION", new AttributeValue().withS(eachItem.getApplication()));
            keys.add(key);

            counter++;

            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                keys = new ArrayList<Map<String, AttributeValue>>();
            }
        }

        // Sends whatever is left after the last full chunk; it is skipped when the count divides
        // evenly by 24.
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    /**
     * Scans every row in pages of 50.
     */
    @Deprecated
    public static List<VkontakteUserProfileEntity> fetchThemAll(Token token) {

        // The scan asks for all ten profile attributes. scanTable returns the rows under
        // SCAN_RESULT_KEY and a list under SCAN_LAST_EVALUATED_KEY, whose first element is passed
        // back as the start of the next page.
        logger.debug("fetchThemAll");

        String finalTableName = Dynamo.getFinalTableName(VkontakteUserProfileEntity.class);

        List<VkontakteUserProfileEntity> vkontakteUserProfileEntityList = new ArrayList<VkontakteUserProfileEntity>();

        int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;
        do {
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName, Lists.newArrayList("ID",
                            "NAME",
                            "GENDER",
                            "LOCALE",
                            "EMAIL",
                            "PICTURE",
                            "DNA_ID",
                            "BDATE",
                            "RELATION",
                            "APPLICATION"),
                    howMuch,
                    lastEvaluatedKey, token
            );
            List<Map<String, AttributeValue>> itemList = map.get("SCAN_RESULT_KEY");
            // An empty SCAN_LAST_EVALUATED_KEY list sets the cursor to null, which ends the
            // do-while once this last page's rows are added.
            if (!map.get("SCAN_LAST_EVALUATED_KEY").isEmpty()) {
                lastEvaluatedKey = map.get("SCAN_LAST_EVALUATED_KEY").get(0);
            } else {
                lastEvaluatedKey = null;
            }

            for (Map<String, AttributeValue> eachItem : itemList) {
                vkontakteUserProfileEntityList.add(VkontakteUserProfileEntity.fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);

        return vkontakteUserProfileEntityList;
    }

}

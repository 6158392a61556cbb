/*
 * Stores and reads social-network profile records keyed by account ID plus an application name,
 * each record carrying a link to a DNA account ID. Reads all pass through fromAttributeMap. Writes
 * all use the inherited toAttributeMap, either as one put or as batched writes. The batch read,
 * write and delete methods group their work into chunks of at most 24 items and send a final call
 * for the remainder. A deprecated scan pages through the whole table. The two copy factories build
 * new entities from the values of an existing one, and one of them swaps in a different DNA
 * account ID.
 */
package db.model.fb;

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
 * The table key is ID plus the APPLICATION range attribute, so one account can hold one profile
 * per application.
 */
@DynamoEntity(tableName = "facebook.user.profile", rangeKeyName = "APPLICATION")
public class FacebookUserProfileEntity extends BaseSocialNetworkUserProfile {

    private static final Logger logger = LoggerFactory.getLogger(FacebookUserProfileEntity.class);

    /**
     * All values are passed unchanged to BaseSocialNetworkUserProfile. The last argument is the
     * range-key application.
     */
    public FacebookUserProfileEntity(String accountId, String name, String gender, String locale, String email,
                                     String pictureUrl, String dnaId, String birthdayDate, String relation,
                                     String application) {
        super(accountId, name, gender, locale, email, pictureUrl, dnaId, birthdayDate, relation, application);
    }

    public static FacebookUserProfileEntity createCopy(FacebookUserProfileEntity facebookUserProfileEntity) {
        return new FacebookUserProfileEntity(facebookUserProfileEntity.getAccountId(), facebookUserProfileEntity.getName(),
                facebookUserProfileEntity.getGender(), facebookUserProfileEntity.getLocale(),
                facebookUserProfileEntity.getEmail(), facebookUserProfileEntity.getPictureUrl(),
                facebookUserProfileEntity.getDnaId(), facebookUserProfileEntity.getBirthdayDate(),
                facebookUserProfileEntity.getRelation(), facebookUserProfileEntity.getApplication());
    }

    /**
     * Same as createCopy except that the DNA ID is replaced by newDnaId, which re-links the same
     * profile to another DNA account.
     */
    public static FacebookUserProfileEntity createCopyMappedToDifferentDnaAccount(FacebookUserProfileEntity facebookUserProfileEntity,
                                                                                  String newDnaId) {
        return new FacebookUserProfileEntity(facebookUserProfileEntity.getAccountId(), facebookUserProfileEntity.getName(),
                facebookUserProfileEntity.getGender(), facebookUserProfileEntity.getLocale(),
                facebookUserProfileEntity.getEmail(), facebookUserProfileEntity.getPictureUrl(),
                newDnaId, facebookUserProfileEntity.getBirthdayDate(),
                facebookUserProfileEntity.getRelation(), facebookUserProfileEntity.getApplication());
    }

    /**
     * ID and APPLICATION must be present, or a NullPointerException is thrown. Every other
     * attribute, when absent, maps to null.
     */
    public static FacebookUserProfileEntity fromAttributeMap(Map<String, AttributeValue> map) {
        String fbAccountId = map.get("ID").getS();
        String application = map.get("APPLICATION").getS();
        String name = map.get("NAME") != null ? map.get("NAME").getS() : null;
        String gender = map.get("GENDER") != null ? map.get("GENDER").getS() : null;
        String locale = map.get("LOCALE") != null ? map.get("LOCALE").getS() : null;
        String email = map.get("EMAIL") != null ? map.get("EMAIL").getS() : null;
        String picture = map.get("PICTURE") != null ? map.get("PICTURE").getS() : null;
        String dnaId = map.get("DNA_ID") != null ? map.get("DNA_ID").getS() : null;
        String birthdayDate = map.get("BDATE") != null ? map.get("BDATE").getS() : null;
        String relation = map.get("RELATION") != null ? map.get("RELATION").getS() : null;

        return new FacebookUserProfileEntity(fbAccountId, name, gender, locale, email, picture, dnaId, birthdayDate,
                relation, application);
    }

    /**
     * Writes the full profile as one item under the token's application and returns the entity
     * built in memory. The same put is used whether or not an item already exists.
     */
    public static FacebookUserProfileEntity createOrUpdate(String fbAccountId, String name, String gender, String locale, String email,
                                         String pictureUrl, String dnaId, String birthdayDate, String relation, Token token) {

        logger.debug("createOrUpdate accountId : " + fbAccountId);

        String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);

        FacebookUserProfileEntity facebookUserProfileEntity = new FacebookUserProfileEntity(fbAccountId, name, gender,
                locale, email, pictureUrl, dnaId, birthdayDate, relation, token.getSourceApplication());

        Map<String, AttributeValue> attributeValueMap = facebookUserProfileEntity.toAttributeMap();

        DynamoCommon.putItem(finalTableName, attributeValueMap, token);

        return facebookUserProfileEntity;

    }

    /**
     * Looks up one profile by account ID and the token's application. It returns null when
     * DynamoCommon reports no item.
     */
    public static FacebookUserProfileEntity fetchById(String fbAccountId, Token token) {
        logger.debug("fetchById accountId : " + fbAccountId);

        String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);

        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(fbAccountId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

        Map<String, AttributeValue> attributeValueMap = DynamoCommon.fetchItem(finalTableName, key, token);

        if (attributeValueMap == null) {
            return null;
        }

        return fromAttributeMap(attributeValueMap);
    }

    /**
     * Batch-reads profiles for many IDs under the token's application. Missing IDs are skipped,
     * and an empty ID list gives an empty list.
     */
    public static List<FacebookUserProfileEntity> fetchAllById(List<String> allIdList, Token token) {

        logger.debug("fetchAllById");

        String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);

        Map<String, List<Map<String, AttributeValue>>> keys = new HashMap<>();
        List<Map<String, AttributeValue>> keyList = new ArrayList<>();
        keys.put(finalTableName, keyList);

        Map<String, List<Map<String, AttributeValue>>> result = new HashMap<>();

        int counter = 0;

        for (String eachId : allIdList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachId));
            key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

            keyList.add(key);

            counter++;
            // A batch is sent every 24 keys. For example, 30 IDs give one call with 24 keys and a
            // final call with 6.
            if (counter >= 24) {
                counter = 0;

                Map<String, List<Map<String, AttributeValue>>> tempResult = DynamoCommon.batchGet(keys, token);

                // Results are merged table by table. A table entry with a null list is skipped, so
                // finalList only gets real item lists.
                for (String eachTable : tempResult.keySet()) {
                    List<Map<String, AttributeValue>> tempList = tempResult.get(eachTable);
                    if (tempList != null) {
                        List<Map<String, AttributeValue>> finalList = result.get(eachTable);
                        if (finalList == null) {
                            finalList = new ArrayList<>();
                            result.put(eachTable, finalList);
                        }

                        finalList.addAll(tempList);
                    }
                }

                // New map and list objects are made because the previous ones were handed to
                // batchGet.
                keys = new HashMap<>();
                keyList = new ArrayList<>();
                keys.put(finalTableName, keyList);
            }
        }

        // The last partial batch, under 24 keys, is read after the loop.
        if (counter > 0) {
            Map<String, List<Map<String, AttributeValue>>> tempResult = DynamoCommon.batchGet(keys, token);

            for (String eachTable : tempResult.keySet()) {
                List<Map<String, AttributeValue>> tempList = tempResult.get(eachTable);
                if (tempList != null) {
                    List<Map<String, AttributeValue>> finalList = result.get(eachTable);
                    if (finalList == null) {
                        finalList = new ArrayList<>();
                        result.put(eachTable, finalList);
                    }

                    finalList.addAll(tempList);
                }
            }
        }

        List<FacebookUserProfileEntity> finalResult = new ArrayList<>();
        // Only items under this entity's table name are converted. No matching items leaves this
        // null, and the method returns the empty list.
        List<Map<String, AttributeValue>> resultForCurTable = result.get(finalTableName);
        if (resultForCurTable == null) {
            return finalResult;
        }
        for (Map<String, AttributeValue> eachItem : resultForCurTable) {
            finalResult.add(fromAttributeMap(eachItem));
        }

        return finalResult;
    }

    /**
     * Writes the entities' attribute maps in batches grouped under the table name. An empty list
     * makes no call.
     */
    public static void saveList(List<FacebookUserProfileEntity> entities, Token token) {
        logger.debug("deleteItems");

        String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);

        Map<String, List<Map<String, AttributeValue>>> map = new HashMap<>();
        List<Map<String, AttributeValue>> items = new ArrayList<>();
        map.put(finalTableName, items);

        int counter = 0;
        for (FacebookUserProfileEntity eachAccount : entities) {
            items.add(eachAccount.toAttributeMap());

            counter++;

            // A batch is flushed at 24 items. For example, 49 entities produce writes of 24, 24
            // and then 1.
            if (counter >= 24) {
                DynamoCommon.batchWrite(map, token);
                counter = 0;
                // The written map and list are replaced with new objects instead of being cleared.
                map = new HashMap<>();
                items = new ArrayList<>();
                map.put(finalTableName, items);
            }

        }

        if (counter > 0) {
            DynamoCommon.batchWrite(map, token);
        }
    }

    /**
     * Deletes by each entity's own ID and application in batches of 24, with a final call for any
     * remainder.
     */
    public static void deleteItems(List<FacebookUserProfileEntity> itemList, Token token) {
        logger.debug("deleteItems");

        String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);

        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        int counter = 0;
        for (FacebookUserProfileEntity eachItem : itemList) {
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));
            // The range key comes from the entity itself and not from the token, so profiles of
            // any application can be removed.
            key.put("APPLICATION", new AttributeValue().withS(eachItem.getApplication()));

            keys.add(key);

            counter++;
            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);

                counter = 0;
                keys = new ArrayList<>();
            }
        }

        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    /**
     * Scans the whole table and converts every item into an entity.
     */
    @Deprecated
    public static List<FacebookUserProfileEntity> fetchThemAll(Token token) {
        logger.debug("fetchThemAll");

        String finalTableName = Dynamo.getFinalTableName(FacebookUserProfileEntity.class);

        List<FacebookUserProfileEntity> facebookUserProfileEntityList = new ArrayList<>();

        // Pages of 50 are scanned until no last evaluated key is returned.
        int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;

        do {
            // The projected attribute names match exactly those that fromAttributeMap reads.
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName,
                    Lists.newArrayList("ID", "NAME", "GENDER", "LOCALE", "EMAIL", "PICTURE", "DNA_ID", "BDATE", "RELATION", "APPLICATION"),
                    howMuch, lastEvaluatedKey, token);

            List<Map<String, AttributeValue>> itemList = map.get("SCAN_RESULT_KEY");

            // An empty continuation list ends the loop. Otherwise its first key starts the next
            // page.
            if (!map.get("SCAN_LAST_EVALUATED_KEY").isEmpty()) {
                lastEvaluatedKey = map.get("SCAN_LAST_EVALUATED_KEY").get(0);
            } else {
                lastEvaluatedKey = null;
            }

            // Items from each page are appended in scan order.
            for (Map<String, AttributeValue> eachItem : itemList) {
                facebookUserProfileEntityList.add(fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);

        return facebookUserProfileEntityList;
    }

}

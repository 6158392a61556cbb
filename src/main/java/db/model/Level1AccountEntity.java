/*
 * Maps one level1 account record, made of an ID and an optional DNA account ID, to and from
 * DynamoDB attribute maps, and offers static operations that create, fetch, update, delete and
 * scan rows of its table. Every operation passes this class to Dynamo.getFinalTableName to get the
 * table name. It then builds a key map under "ID" and hands it, with the caller's Token, to a
 * DynamoCommon call. Any item that comes back is turned into a new instance through
 * fromAttributeMap. Fields are set only in the constructor, so an update yields a new object
 * rather than changing an existing one.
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

@DynamoEntity(tableName = "level1.account")
public class Level1AccountEntity {

    private static final Logger logger = LoggerFactory.getLogger(Level1AccountEntity.class);

    /**
     * Public name of the optional DNA attribute; items lack it entirely when no DNA account ID was
     * given.
     */
    public static final String DNA_ACCOUNT_ID_ATTR_NAME = "DNA_ACCOUNT_ID";

    /**
     * Stored under "ID", the only key attribute used by getKey, the fetch methods and deleteItems.
     */
    private String level1accountId;

    private String dnaAccountId;


    public Level1AccountEntity(String level1accountId, String dnaAccountId) {
        this.level1accountId = level1accountId;
        this.dnaAccountId = dnaAccountId;
    }

    /**
     * Copies both fields into a fresh instance; passing null throws NullPointerException when the
     * fields are read.
     */
    public static Level1AccountEntity createCopy(Level1AccountEntity level1AccountEntity){

        return new Level1AccountEntity(level1AccountEntity.level1accountId, level1AccountEntity.dnaAccountId);

    }

    public String getLevel1accountId() {
        return level1accountId;
    }

    public String getDnaAccountId() {
        return dnaAccountId;
    }

    /**
     * ID is always written, but the DNA attribute only when non-null and non-empty, so ("a", "")
     * and ("a", null) both give {ID:"a"}, which fromAttributeMap turns back into a null
     * dnaAccountId.
     */
    public Map<String, AttributeValue> toAttributeMap() {

        Map<String, AttributeValue> map = new HashMap<>();

        map.put("ID", new AttributeValue().withS(this.level1accountId));

        if(dnaAccountId != null && !dnaAccountId.isEmpty()){
            map.put(DNA_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(this.dnaAccountId));
        }

        return map;
    }

    /**
     * Key with only the ID entry; attachAccounts uses it to address the item to update.
     */
    public Map<String, AttributeValue> getKey(){

        Map<String, AttributeValue> key = new HashMap<>();

        key.put("ID", new AttributeValue().withS(this.level1accountId));

        return key;

    }

    /**
     * The item must contain "ID", or getS() is called on null and throws NullPointerException. A
     * missing DNA attribute becomes null.
     */
    public static Level1AccountEntity fromAttributeMap(Map<String, AttributeValue> map) {

        String level1accountId = map.get("ID").getS();

        String dnaAccountId =  map.get(DNA_ACCOUNT_ID_ATTR_NAME) != null ?
                map.get(DNA_ACCOUNT_ID_ATTR_NAME).getS() : null;

        return new Level1AccountEntity(level1accountId, dnaAccountId);
    }



    /**
     * Writes a new item keyed by the token's account ID with no DNA attribute, and returns the
     * locally built object rather than anything read back from the table.
     */
    public static Level1AccountEntity create(Token token){

        logger.debug("create : " + token.getAccountId());

        Level1AccountEntity level1AccountEntity =
                new Level1AccountEntity(token.getAccountId(), null);

        final String finalTableName =
                Dynamo.getFinalTableName(Level1AccountEntity.class);

        Map<String, AttributeValue> entity = level1AccountEntity.toAttributeMap();

        DynamoCommon.putItem(finalTableName, entity, token);

        return level1AccountEntity;

    }



    /**
     * Returns null when DynamoCommon.fetchItem finds no item; otherwise it converts the returned
     * map.
     */
    public static Level1AccountEntity fetchById(String level1accountId, Token token){

        logger.debug("fetchById : " + level1accountId);

        final String finalTableName =
                Dynamo.getFinalTableName(Level1AccountEntity.class);

        Map<String, AttributeValue> key = new HashMap<>();

        key.put("ID", new AttributeValue().withS(level1accountId));

        Map<String, AttributeValue> entity = DynamoCommon.fetchItem(finalTableName, key, token);

        if(entity == null){
            return null;
        }else{
            return Level1AccountEntity.fromAttributeMap(entity);
        }

    }

    /**
     * Same lookup as fetchById with the token's own account ID as the key.
     */
    public static Level1AccountEntity fetchByToken(Token token){

        logger.debug("fetchByToken : " + token.getAccountId());

        final String finalTableName =
                Dynamo.getFinalTableName(Level1AccountEntity.class);

        Map<String, AttributeValue> key = new HashMap<>();

        key.put("ID", new AttributeValue().withS(token.getAccountId()));

        Map<String, AttributeValue> entity = DynamoCommon.fetchItem(finalTableName, key, token);

        if(entity == null){
            return null;
        }else{
            return Level1AccountEntity.fromAttributeMap(entity);
        }

    }

    /**
     * Sets the DNA attribute on an existing item and returns the item map that
     * updateMultipleAttributes gives back, converted, or null if it returns none.
     */
    @Deprecated
    public static Level1AccountEntity attachAccounts(Level1AccountEntity sourceLevel1Account,
                                                     String dnaAccountId,
                                                     Token token){

        logger.debug("attachAccounts : level1account : " + sourceLevel1Account.level1accountId + " dnaAccountId : " + dnaAccountId);

        final String finalTableName =
                Dynamo.getFinalTableName(Level1AccountEntity.class);

        Map<String, AttributeValue> updatedItems = new HashMap<>();

        // A null or empty dnaAccountId puts a null value under the attribute; what that does to
        // the stored item is decided by DynamoCommon.updateMultipleAttributes.
        if(dnaAccountId != null && !dnaAccountId.isEmpty()) {updatedItems.put(DNA_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(dnaAccountId));}
        else{updatedItems.put(DNA_ACCOUNT_ID_ATTR_NAME, null);}

        Map<String, AttributeValue> entity = DynamoCommon.updateMultipleAttributes(finalTableName, sourceLevel1Account.getKey(),
                updatedItems, token);

        if(entity == null){
            return null;
        }else{
            return Level1AccountEntity.fromAttributeMap(entity);
        }

    }


    /**
     * Deletes by ID only, sending keys to batchDelete in groups of at most 24. For 50 items that
     * is two calls of 24 and a final call of 2; an empty list makes no call.
     */
    public static void deleteItems(List<Level1AccountEntity> itemList, Token token){

        logger.debug("deleteItems");

        final String finalTableName =
                Dynamo.getFinalTableName(Level1AccountEntity.class);

        List<Map<String, AttributeValue>> keys = new ArrayList<>();

        int counter = 0;

        for(Level1AccountEntity eachItem : itemList){

            Map<String, AttributeValue> key = new HashMap<>();

            key.put("ID", new AttributeValue().withS(eachItem.level1accountId));

            keys.add(key);

            counter ++;

            // delete in batches of 24 keys
            if(counter >= 24){
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                // A fresh list is built instead of clearing the old one, so the list already
                // handed to batchDelete is not changed afterward.
                keys = new ArrayList<>();
            }
        }

        // Flushes the leftover keys; skipped when the item count is zero or an exact multiple of
        // 24.
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }

    }


    /**
     * Reads the whole table in pages of 50, fetching only ID and the DNA attribute, and stops when
     * a page reports no last evaluated key.
     */
    @Deprecated
    public static List<Level1AccountEntity> fetchThemAll(Token token){

        logger.debug("fetchThemAll");

        final String finalTableName =
                Dynamo.getFinalTableName(Level1AccountEntity.class);

        List<Level1AccountEntity> level1AccountEntityList = new ArrayList<>();

        int howMuch = 50;

        Map<String, AttributeValue> lastEvaluatedKey = null;

        do{

            Map<String, List<Map<String, AttributeValue>>> map =
                    DynamoCommon.scanTable(finalTableName, Lists.newArrayList("ID",
                            DNA_ACCOUNT_ID_ATTR_NAME), howMuch, lastEvaluatedKey, token);

            List<Map<String, AttributeValue>> itemList = map.get("SCAN_RESULT_KEY");

            // An empty SCAN_LAST_EVALUATED_KEY list ends the loop; otherwise its first element
            // becomes the start key of the next scan.
            if(!map.get("SCAN_LAST_EVALUATED_KEY").isEmpty()){
                lastEvaluatedKey = map.get("SCAN_LAST_EVALUATED_KEY").get(0);
            }else{
                lastEvaluatedKey = null;
            }

            for(Map<String, AttributeValue> eachItem : itemList){
                level1AccountEntityList.add(Level1AccountEntity.fromAttributeMap(eachItem));
            }

        }while (lastEvaluatedKey != null);

        return level1AccountEntityList;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Level1AccountEntity{");
        sb.append("level1accountId='").append(level1accountId).append('\'');
        sb.append(", dnaAccountId='").append(dnaAccountId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}

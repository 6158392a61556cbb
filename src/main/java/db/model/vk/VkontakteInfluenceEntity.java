/*
 * Maps VK influence scores to and from DynamoDB items keyed by account ID plus application, and
 * wraps the table's put, get, batch delete and full scan. fromAttributeMap is the single decoding
 * path, used by both fetchById and fetchThemAll, so the attribute names it reads must match what
 * the inherited toAttributeMap writes and what the scan projects. Every method is static, holds no
 * state beyond the logger, and resolves the table name per call from this class through
 * Dynamo.getFinalTableName.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import db.annotation.DynamoEntity;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.base.BaseInfluence;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Items are addressed by ID together with the APPLICATION range key; the key maps built in
 * fetchById and deleteItems use exactly these two attribute names, so renaming the range key here
 * means changing them too.
 */
@DynamoEntity(tableName = "vkontakte.influence", rangeKeyName = "APPLICATION")
public class VkontakteInfluenceEntity extends BaseInfluence {
    
    private static final Logger logger = LoggerFactory.getLogger(VkontakteInfluenceEntity .class);
    
    /**
     * Every argument is forwarded unchanged and in the same order to BaseInfluence; createCopy and
     * fromAttributeMap both depend on this eleven-argument order.
     */
    public VkontakteInfluenceEntity(String accountId,
                            Double friendsCumulativeProbability,
                            Double subscribersCumulativeProbability,
                            Double breadthSubScore,
                            Double activitySubScore,
                            Double othersCommentOnUserPostCumulativeProbability,
                            Double othersLikesOnUserPostCumulativeProbability,
                            Double othersLikesOnUserCommentCumulativeProbability,
                            Double authoritySubScore,
                            Double dnaInfluence,
                            String application) {
        
        super(accountId, friendsCumulativeProbability, subscribersCumulativeProbability, breadthSubScore,
              activitySubScore, othersCommentOnUserPostCumulativeProbability, othersLikesOnUserPostCumulativeProbability,
              othersLikesOnUserCommentCumulativeProbability, authoritySubScore, dnaInfluence, application);

    }
    
    /**
     * Builds a new instance from the source's getters, so the copy can be changed without touching
     * the source; the Double and String values are shared, which is harmless because they are
     * immutable. A null argument throws NullPointerException on the first getter.
     */
    public static VkontakteInfluenceEntity createCopy(VkontakteInfluenceEntity vkontakteInfluenceEntity) {
        
        return  new VkontakteInfluenceEntity( vkontakteInfluenceEntity.getAccountId(),
                                              vkontakteInfluenceEntity.getFriendsCumulativeProbability(),
                                              vkontakteInfluenceEntity.getSubscribersCumulativeProbability(),
                                              vkontakteInfluenceEntity.getBreadthSubScore(),
                                              vkontakteInfluenceEntity.getActivitySubScore(),
                                              vkontakteInfluenceEntity.getOthersCommentOnUserPostCumulativeProbability(),
                                              vkontakteInfluenceEntity.getOthersLikesOnUserPostCumulativeProbability(),
                                              vkontakteInfluenceEntity.getOthersLikesOnUserCommentCumulativeProbability(),
                                              vkontakteInfluenceEntity.getAuthoritySubScore(),
                                              vkontakteInfluenceEntity.getDnaInfluence(),
                                              vkontakteInfluenceEntity.getApplication()
                                            );
    
    }
    
    public static VkontakteInfluenceEntity fromAttributeMap(Map<String, AttributeValue> attributeMap) {
        
        // ID and APPLICATION are required: if either is absent, get returns null and getS throws
        // NullPointerException.
        String vkAccountId = attributeMap.get("ID").getS();
        
        String application = attributeMap.get("APPLICATION").getS();
        
        // Each score is optional and parsed from its DynamoDB number string; an absent attribute
        // becomes 0, so an item without FRIENDS_PROB yields friendsCumulativeProbability 0.0 and a
        // missing score cannot be told apart from a stored zero once read.
        double friendsCumulativeProbability =     attributeMap.get("FRIENDS_PROB") != null ? Double.parseDouble(
                attributeMap.get("FRIENDS_PROB").getN()) : 0;
        
        double subscribersCumulativeProbability = attributeMap.get("SUB_PROB") != null ? Double.parseDouble(
                attributeMap.get("SUB_PROB").getN()) : 0;
        
        double breadthSubScore =      attributeMap.get("BREADTH_SUB_SCORE") != null ? Double.parseDouble(
                attributeMap.get("BREADTH_SUB_SCORE").getN()) : 0;
        
        double activitySubScore =      attributeMap.get("ACTIVITY_SUB_SCORE") != null ? Double.parseDouble(
                attributeMap.get("ACTIVITY_SUB_SCORE").getN()) : 0;
        
        double othersCommentOnUserPostCumulativeProbability =       attributeMap.get("OT_COMM_ON_US_POST_PROB") != null ? Double.parseDouble(
                attributeMap.get("OT_COMM_ON_US_POST_PROB").getN()) : 0;
        
        double othersLikesOnUserPostCumulativeProbability = attributeMap.get("OT_LIKES_ON_US_POST_PROB") != null ? Double.parseDouble(
                attributeMap.get("OT_LIKES_ON_US_POST_PROB").getN()) : 0;
        
        double othersLikesOnUserCommentCumulativeProbability = attributeMap.get("OT_LIKES_ON_US_COMM_PROB") != null ? Double.parseDouble(
                attributeMap.get("OT_LIKES_ON_US_COMM_PROB").getN()) : 0;
        
        double authoritySubScore = attributeMap.get("AUTHORITY_SUB_SCORE") != null ? Double.parseDouble(
                attributeMap.get("AUTHORITY_SUB_SCORE").getN()) : 0;
        
        double dnaInfluence = attributeMap.get("DNA_SCORES") != null ? Double.parseDouble(
                attributeMap.get("DNA_SCORES").getN()) : 0;
        
        // The primitive doubles are autoboxed into the Double parameters, so an entity built here
        // never carries a null score.
        return new VkontakteInfluenceEntity(
                    vkAccountId, 
                    friendsCumulativeProbability,
                    subscribersCumulativeProbability,
                    breadthSubScore,
                    activitySubScore,
                    othersCommentOnUserPostCumulativeProbability,
                    othersLikesOnUserPostCumulativeProbability,
                    othersLikesOnUserCommentCumulativeProbability,
                    authoritySubScore,
                    dnaInfluence,
                    application
                   );
    }
    
    /**
     * Writes the entity's full attribute map as one item and returns the same instance it was
     * given, not a re-read copy.
     */
    public static VkontakteInfluenceEntity save(VkontakteInfluenceEntity vkontakteInfluenceEntity, Token token) {
        
        logger.debug("save");
        String finalTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
        
        Map<String, AttributeValue> attributeValueMap = vkontakteInfluenceEntity.toAttributeMap();
        DynamoCommon.putItem(finalTableName, attributeValueMap, token);
        
        return vkontakteInfluenceEntity;
    }
    
    /**
     * The range key comes from the token's source application, so a caller only reads the record
     * stored for its own application; null is returned when fetchItem finds nothing, instead of
     * decoding an empty item.
     */
    public static VkontakteInfluenceEntity fetchById(String vkAccountId, Token token) {
        
        logger.debug("fetchById");
        String finalTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(vkAccountId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));
        
        Map<String, AttributeValue> item = (DynamoCommon.fetchItem(finalTableName, key, token));
        if(item == null) {
            return null;
        }
        return fromAttributeMap(item);
    }
    
    /**
     * Deletes by each entity's own ID and APPLICATION, not the token's application, and sends keys
     * in batches of at most 24. For 50 items the loop flushes at the 24th and 48th item and the
     * trailing check sends the last 2, giving batches of 24, 24 and 2; an empty list makes no
     * call.
     */
    public static void deleteItems(List<VkontakteInfluenceEntity> itemList, Token token) {
        logger.debug("deleteItems");
        String finalTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
        
        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        
        int counter = 0;
        
        for (VkontakteInfluenceEntity eachItem : itemList) {
            
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));
            key.put("APPLICATION", new AttributeValue().withS(eachItem.getApplication()));
            keys.add(key);
            
            counter = counter + 1;
            // Both the counter and the list are reset after each flush so that keys already sent
            // are not sent again with the next batch.
            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                keys = new ArrayList<>();
            }
        }

        // Sends the remainder that did not fill a batch; skipped when the item count is an exact
        // multiple of 24, since the loop has already flushed everything.
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }
    
    /**
     * Reads the whole table page by page, 50 items per scan request, following the last evaluated
     * key until the scan reports none, and decodes every item through fromAttributeMap. All
     * entities are kept in one list, so memory grows with the table size.
     */
    @Deprecated
    public static List<VkontakteInfluenceEntity> fetchThemAll(Token token) {
    
        logger.debug("fetchThemAll");
        String finalTableName = Dynamo.getFinalTableName(VkontakteInfluenceEntity.class);
        List<VkontakteInfluenceEntity> vkontakteInfluenceEntityList = new ArrayList<>();
        
        int howMuch = 50; // How much is FETCHED
        Map<String, AttributeValue> lastEvaluatedKey = null;
        
        do {
            // The projection lists every attribute fromAttributeMap reads; dropping a score here
            // would make it come back as 0, and dropping ID or APPLICATION would make decoding
            // throw.
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(
                                                                         finalTableName, Lists.newArrayList(
                                                                         "ID",
                                                                         "FRIENDS_PROB",
                                                                         "SUB_PROB",
                                                                         "BREADTH_SUB_SCORE",
                                                                         "ACTIVITY_SUB_SCORE",
                                                                         "OT_COMM_ON_US_POST_PROB",
                                                                         "OT_LIKES_ON_US_POST_PROB",
                                                                         "OT_LIKES_ON_US_COMM_PROB",
                                                                         "AUTHORITY_SUB_SCORE",
                                                                         "DNA_SCORES",
                                                                         "APPLICATION"
                                                                         ),
                                                                         howMuch, lastEvaluatedKey, token);
            
            List<Map<String, AttributeValue>> itemList = map.get("SCAN_RESULT_KEY");
            
            // An empty SCAN_LAST_EVALUATED_KEY list marks the last page and ends the loop;
            // otherwise its first entry is the start key for the next request.
            if (!map.get("SCAN_LAST_EVALUATED_KEY").isEmpty()) {
                lastEvaluatedKey = map.get("SCAN_LAST_EVALUATED_KEY").get(0);
            } else {
                lastEvaluatedKey = null;
            }
            
            for (Map<String, AttributeValue> eachItem : itemList) {
                vkontakteInfluenceEntityList.add(fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);
        
        return vkontakteInfluenceEntityList;
    }

    
}

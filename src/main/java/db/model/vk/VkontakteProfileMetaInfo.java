/*
 * Maps VK profile counters and their update time to and from DynamoDB items keyed by account ID
 * plus application, with static put, get, batch delete and full scan helpers. fromAttributeMap is
 * the only decoder, shared by fetchById and fetchThemAll, so the attribute names it reads must
 * stay in step with the inherited toAttributeMap and the scan projection. Unlike the influence
 * entity, absent counters decode to null rather than 0.
 */
package db.model.vk;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.Lists;

import db.annotation.DynamoEntity;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;
import db.model.base.BaseProfileMetaInfo;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ID plus the APPLICATION range key identify an item; fetchById and deleteItems build their key
 * maps with exactly these two names.
 */
@DynamoEntity(tableName = "vkontakte.profile.meta.info", rangeKeyName = "APPLICATION")
public class VkontakteProfileMetaInfo extends BaseProfileMetaInfo {
    
    private static final Logger logger = LoggerFactory.getLogger(VkontakteProfileMetaInfo.class);
    
    /**
     * Arguments pass unchanged and in order to BaseProfileMetaInfo, including the null counters
     * and null update time that fromAttributeMap produces for absent attributes.
     */
    public VkontakteProfileMetaInfo(String accountId,
                                    Integer numberOfFriends,
                                    Integer numberOfSubscribers,
                                    Integer numberOfPost,
                                    Integer othersCommentOnUserPost,
                                    Integer othersLikesOnUserPost,
                                    Integer othersLikesOnUserComment,
                                    LocalDateTime updateDateTime,
                                    String application) {
        super(accountId, numberOfFriends, numberOfSubscribers, numberOfPost, othersCommentOnUserPost,
              othersLikesOnUserPost, othersLikesOnUserComment, updateDateTime, application);
    }
    
    /**
     * Builds a new instance from the source's getters; the Integer, String and Joda LocalDateTime
     * values are shared, which is harmless because all three types are immutable. A null argument
     * throws NullPointerException.
     */
    public static VkontakteProfileMetaInfo createCopy(VkontakteProfileMetaInfo vkontakteProfileMetaInfo ) {
        
        return  new VkontakteProfileMetaInfo( 
                                              vkontakteProfileMetaInfo.getAccountId(),
                                              vkontakteProfileMetaInfo.getNumberOfFriends(),
                                              vkontakteProfileMetaInfo.getNumberOfSubscribers(),
                                              vkontakteProfileMetaInfo.getNumberOfPost(),
                                              vkontakteProfileMetaInfo.getOthersCommentOnUserPost(),
                                              vkontakteProfileMetaInfo.getOthersLikesOnUserPost(),
                                              vkontakteProfileMetaInfo.getOthersLikesOnUserComment(),
                                              vkontakteProfileMetaInfo.getUpdateDateTime(),
                                              vkontakteProfileMetaInfo.getApplication());
    }
    
    public static VkontakteProfileMetaInfo fromAttributeMap(Map<String, AttributeValue> attributeMap) {
        
        // ID and APPLICATION are required: a missing one makes get return null and getS throw
        // NullPointerException.
        String vkAccountId = attributeMap.get("ID").getS();
        
        String application = attributeMap.get("APPLICATION").getS();
                
        // Each counter is optional: absent gives null, present is parsed with Integer.valueOf,
        // which throws NumberFormatException for a value outside int range or with a fractional
        // part such as "12.0".
        Integer numberOfFriends = attributeMap.get("FRIENDS") != null ? Integer.valueOf(
                attributeMap.get("FRIENDS").getN()) : null;
        
        Integer numberOfSubscribers = attributeMap.get("SUBSCRIBERS") != null ? Integer.valueOf(
                attributeMap.get("SUBSCRIBERS").getN()) : null;
        
        Integer numberOfPost =      attributeMap.get("POSTS") != null ? Integer.valueOf(
                attributeMap.get("POSTS").getN()) : null;
        
        Integer othersCommentOnUserPost =      attributeMap.get("OTHER_COMMENTS_ON_USER_POSTS") != null ? Integer.valueOf(
                attributeMap.get("OTHER_COMMENTS_ON_USER_POSTS").getN()) : null;
        
        Integer othersLikesOnUserPost =      attributeMap.get("OTHER_LIKES_ON_USER_POSTS") != null ? Integer.valueOf(
                attributeMap.get("OTHER_LIKES_ON_USER_POSTS").getN()) : null;
        
        Integer othersLikesOnUserComment =      attributeMap.get("OTHER_LIKES_ON_USER_COMMENTS") != null ? Integer.valueOf(
                attributeMap.get("OTHER_LIKES_ON_USER_COMMENTS").getN()) : null;
        
        // UPDATE_TIME is stored as a string and read back with Joda's LocalDateTime.parse, so it
        // must be in the ISO form that parser accepts; no time zone is attached to the result.
        LocalDateTime updateTime = attributeMap.get("UPDATE_TIME") != null ? LocalDateTime.parse(
                attributeMap.get("UPDATE_TIME").getS()) : null;
        
        return new VkontakteProfileMetaInfo(
                    vkAccountId, 
                    numberOfFriends,
                    numberOfSubscribers,
                    numberOfPost,
                    othersCommentOnUserPost,
                    othersLikesOnUserPost,
                    othersLikesOnUserComment,
                    updateTime,
                    application
                   );
    }
    
    /**
     * A single put with no prior read serves both creating and replacing the record with this ID
     * and APPLICATION; the given instance is returned unchanged.
     */
    public static VkontakteProfileMetaInfo createOrUpdate(VkontakteProfileMetaInfo vkProfileMetaInfo, Token token) {
        logger.debug("createOrUpdate");
        String finalTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
        
        Map<String, AttributeValue> attributeValueMap = vkProfileMetaInfo.toAttributeMap();
        DynamoCommon.putItem(finalTableName, attributeValueMap, token);
        
        return vkProfileMetaInfo;
    }
    
    /**
     * The range key is the token's source application, so callers only see their own application's
     * record; null comes back when fetchItem finds nothing.
     */
    public static VkontakteProfileMetaInfo fetchById(String vkAccountId, Token token) {
        
        logger.debug("fetchById");
        String finalTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
        
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(vkAccountId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));
        
        Map<String, AttributeValue> attributeValueMap = DynamoCommon.fetchItem(finalTableName, key, token);
        if(attributeValueMap == null) {
            return null;
        }
        return fromAttributeMap(attributeValueMap);
    }
    
    /**
     * Deletes by each entity's own ID and APPLICATION in batches of at most 24. With exactly 24
     * items the loop flushes once, the counter drops to 0 and the trailing check makes no second
     * call; with 30 items the batches are 24 and 6.
     */
    public static void deleteItems(List<VkontakteProfileMetaInfo> itemList, Token token) {
        logger.debug("deleteItems");
        String finalTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
        
        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        
        int counter = 0;
        
        for (VkontakteProfileMetaInfo eachItem : itemList) {
            
            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));
            key.put("APPLICATION", new AttributeValue().withS(eachItem.getApplication()));
            keys.add(key);
            
            counter = counter + 1;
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
     * Scans the whole table 50 items per request, carrying the last evaluated key forward until
     * none is reported, and decodes each item with fromAttributeMap into one list that grows with
     * the table.
     */
    @Deprecated
    public static List<VkontakteProfileMetaInfo> fetchThemAll(Token token) {
    
        logger.debug("fetchThemAll");
        String finalTableName = Dynamo.getFinalTableName(VkontakteProfileMetaInfo.class);
        List<VkontakteProfileMetaInfo> vkontakteProfileMetaInfoList = new ArrayList<>();
        
        int howMuch = 50; // How much is FETCHED
        Map<String, AttributeValue> lastEvaluatedKey = null;
        
        do {
            // The projection must name every attribute fromAttributeMap reads; leaving out a
            // counter or UPDATE_TIME would make it null, and leaving out ID or APPLICATION would
            // make decoding throw.
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(
                                                                         finalTableName, Lists.newArrayList(
                                                                         "ID",
                                                                         "FRIENDS",
                                                                         "SUBSCRIBERS",
                                                                         "POSTS",
                                                                         "OTHER_COMMENTS_ON_USER_POSTS",
                                                                         "OTHER_LIKES_ON_USER_POSTS",
                                                                         "OTHER_LIKES_ON_USER_COMMENTS",
                                                                         "UPDATE_TIME",
                                                                         "APPLICATION"
                                                                         ),
                                                                         howMuch, lastEvaluatedKey, token);
            
            List<Map<String, AttributeValue>> itemList = map.get("SCAN_RESULT_KEY");
            
            // An empty SCAN_LAST_EVALUATED_KEY list signals the final page; otherwise its first
            // entry resumes the next scan.
            if (!map.get("SCAN_LAST_EVALUATED_KEY").isEmpty()) {
                lastEvaluatedKey = map.get("SCAN_LAST_EVALUATED_KEY").get(0);
            } else {
                lastEvaluatedKey = null;
            }
            
            for (Map<String, AttributeValue> eachItem : itemList) {
                vkontakteProfileMetaInfoList.add(fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);
        
        return vkontakteProfileMetaInfoList;
    }

    
}

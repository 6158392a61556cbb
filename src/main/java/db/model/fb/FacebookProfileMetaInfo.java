/*
 * Maps a Facebook account's profile counters (friends, subscribers, posts, and others' comments
 * and likes) plus an update time to and from DynamoDB items, keyed by ID with APPLICATION as range
 * key. createOrUpdate writes an entity's full attribute map, and fetchById reads the item for the
 * token's source application. deleteItems removes entities in batches of 24 keys, and fetchThemAll
 * pages through a scan of the whole table. Both read paths end in fromAttributeMap, which keeps
 * missing counters as null rather than zero.
 */
package db.model.fb;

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

@DynamoEntity(tableName = "facebook.profile.meta.info", rangeKeyName = "APPLICATION")
public class FacebookProfileMetaInfo extends BaseProfileMetaInfo {

    private static final Logger logger = LoggerFactory.getLogger(FacebookProfileMetaInfo.class);

    public FacebookProfileMetaInfo(String accountId, Integer numberOfFriends, Integer numberOfSubscribers, Integer numberOfPost, Integer othersCommentOnUserPost, Integer othersLikesOnUserPost, Integer othersLikesOnUserComment, LocalDateTime updateDateTime, String application) {
        super(accountId, numberOfFriends, numberOfSubscribers, numberOfPost, othersCommentOnUserPost, othersLikesOnUserPost, othersLikesOnUserComment, updateDateTime, application);
    }

    /**
     * Copies through the getters into a new instance; the Integer, String and Joda LocalDateTime
     * values the two share are immutable.
     */
    public static FacebookProfileMetaInfo createCopy(FacebookProfileMetaInfo facebookProfileMetaInfo) {
        return new FacebookProfileMetaInfo(
                facebookProfileMetaInfo.getAccountId(),
                facebookProfileMetaInfo.getNumberOfFriends(),
                facebookProfileMetaInfo.getNumberOfSubscribers(),
                facebookProfileMetaInfo.getNumberOfPost(),
                facebookProfileMetaInfo.getOthersCommentOnUserPost(),
                facebookProfileMetaInfo.getOthersLikesOnUserPost(),
                facebookProfileMetaInfo.getOthersLikesOnUserComment(),
                facebookProfileMetaInfo.getUpdateDateTime(),
                facebookProfileMetaInfo.getApplication()
        );
    }

    public static FacebookProfileMetaInfo fromAttributeMap(Map<String, AttributeValue> map) {

        // Both key attributes must be present; if one is missing, getS is called on null and
        // throws a NullPointerException.
        String fbAccountId = map.get("ID").getS();
        String application = map.get("APPLICATION").getS();
        // Missing counters stay null, unlike the influence entity's scores, which default to 0, so
        // callers must handle null; Integer.valueOf rejects a non-integer number such as 3.5 with
        // NumberFormatException.
        Integer numberOfFriends = map.get("FRIENDS") != null ? Integer.valueOf(map.get("FRIENDS").getN()) : null;
        Integer numberOfSubscribers = map.get("SUBSCRIBERS") != null ? Integer.valueOf(map.get("SUBSCRIBERS").getN()) : null;
        Integer numberOfPost = map.get("POSTS") != null ? Integer.valueOf(map.get("POSTS").getN()) : null;
        Integer othersCommentOnUserPost = map.get("OTHER_COMMENTS_ON_USER_POSTS") != null ? Integer.valueOf(map.get("OTHER_COMMENTS_ON_USER_POSTS").getN()) : null;
        Integer othersLikesOnUserPost = map.get("OTHER_LIKES_ON_USER_POSTS") != null ? Integer.valueOf(map.get("OTHER_LIKES_ON_USER_POSTS"
        ).getN()) : null;
        Integer othersLikesOnUserComment = map.get("OTHER_LIKES_ON_USER_COMMENTS") != null ? Integer.valueOf(map.get("OTHER_LIKES_ON_USER_COMMENTS"
        ).getN()) : null;
        // UPDATE_TIME is stored as a string and parsed as an ISO local date-time; text in any
        // other layout makes parse throw IllegalArgumentException.
        LocalDateTime updateTime = map.get("UPDATE_TIME") != null ? LocalDateTime.parse(map.get("UPDATE_TIME").getS()) : null;
        return new FacebookProfileMetaInfo(fbAccountId,
                numberOfFriends,
                numberOfSubscribers,
                numberOfPost,
                othersCommentOnUserPost,
                othersLikesOnUserPost,
                othersLikesOnUserComment,
                updateTime,
                application);
    }

    /**
     * Makes no existence check before writing the full item with putItem, and returns the argument
     * unchanged.
     */
    public static FacebookProfileMetaInfo createOrUpdate(FacebookProfileMetaInfo facebookProfileMetaInfo, Token token) {

        logger.debug("createOrUpdate");

        String finalTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
        Map<String, AttributeValue> attributeValueMap = facebookProfileMetaInfo.toAttributeMap();
        DynamoCommon.putItem(finalTableName, attributeValueMap, token);
        return facebookProfileMetaInfo;

    }

    public static FacebookProfileMetaInfo fetchById(String fbAccountId, Token token) {
        logger.debug("fetchById");

        String finalTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);

        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(fbAccountId));
        // As in the influence lookup, the range key is the token's source application, so rows
        // stored under other applications can't be reached here.
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

        Map<String, AttributeValue> attributeValueMap = DynamoCommon.fetchItem(finalTableName, key, token);
        if (attributeValueMap == null) {
            return null;
        }

        return fromAttributeMap(attributeValueMap);
    }

    public static void deleteItems(List<FacebookProfileMetaInfo> itemList, Token token) {
        logger.debug("deleteItems");

        String finalTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        int counter = 0;
        int BATCH_SIZE = 24;
        for (FacebookProfileMetaInfo eachItem : itemList) {

            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));
            key.put("APPLICATION", new AttributeValue().withS(eachItem.getApplication()));
            keys.add(key);

            // Sends each full group of 24 keys and starts a fresh list; for 30 items that is one
            // call with 24 keys and then, from the tail check, one with 6.
            if (++counter >= BATCH_SIZE) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                keys = new ArrayList<>();
            }
        }
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    @Deprecated
    public static List<FacebookProfileMetaInfo> fetchThemAll(Token token) {
        logger.debug("fetchThemAll");

        String finalTableName = Dynamo.getFinalTableName(FacebookProfileMetaInfo.class);
        List<FacebookProfileMetaInfo> facebookProfileMetaInfoList = new ArrayList<>();
        // Items asked for per scan page; the loop keeps scanning until scanTable reports no
        // continuation key.
        int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;

        do {
            // The projection lists every attribute fromAttributeMap reads; ID and APPLICATION must
            // stay in it or the conversion throws, while a dropped counter just reads back as
            // null.
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName,
                    Lists.newArrayList(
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
                    howMuch,
                    lastEvaluatedKey,
                    token);
            List<Map<String, AttributeValue>> itemList = map.get("SCAN_RESULT_KEY");

            // A non-empty SCAN_LAST_EVALUATED_KEY list carries the key to resume from; an empty
            // one means the scan has reached the end.
            if (!map.get("SCAN_LAST_EVALUATED_KEY").isEmpty()) {
                lastEvaluatedKey = map.get("SCAN_LAST_EVALUATED_KEY").get(0);
            } else {
                lastEvaluatedKey = null;
            }

            for (Map<String, AttributeValue> eachItem : itemList) {

                facebookProfileMetaInfoList.add(fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);

        return facebookProfileMetaInfoList;
    }
}

/*
 * Maps a Facebook account's influence scores to and from DynamoDB items in the table named by the
 * DynamoEntity annotation, keyed by ID with APPLICATION as range key. Static methods do the table
 * work: save writes an entity's attribute map, fetchById reads one item for the token's source
 * application, deleteItems removes entities in fixed-size batches, and fetchThemAll pages through
 * a full scan. Both read paths funnel through fromAttributeMap, so an attribute name must match
 * there, in the scan projection and in the inherited attribute-map writer.
 */
package db.model.fb;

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

@DynamoEntity(tableName = "facebook.influence", rangeKeyName = "APPLICATION")
public class FacebookInfluenceEntity extends BaseInfluence {

    private static final Logger logger = LoggerFactory.getLogger(FacebookInfluenceEntity.class);

    public FacebookInfluenceEntity(String accountId, Double friendsCumulativeProbability, Double subscribersCumulativeProbability, Double breadthSubScore, Double activitySubScore,
                                   Double othersCommentOnUserPostCumulativeProbability, Double othersLikesOnUserPostCumulativeProbability, Double othersLikesOnUserCommentCumulativeProbability,
                                   Double authoritySubScore, Double dnaInfluence, String application) {
        super(accountId, friendsCumulativeProbability, subscribersCumulativeProbability, breadthSubScore, activitySubScore, othersCommentOnUserPostCumulativeProbability,
                othersLikesOnUserPostCumulativeProbability, othersLikesOnUserCommentCumulativeProbability, authoritySubScore, dnaInfluence, application);
    }

    /**
     * Returns a new entity built from the source's getters; the Double and String values the two
     * share are immutable, so neither entity can change the other through them.
     */
    public static FacebookInfluenceEntity createCopy(FacebookInfluenceEntity facebookInfluenceEntity) {
        return new FacebookInfluenceEntity(
                facebookInfluenceEntity.getAccountId(),
                facebookInfluenceEntity.getFriendsCumulativeProbability(),
                facebookInfluenceEntity.getSubscribersCumulativeProbability(),
                facebookInfluenceEntity.getBreadthSubScore(),
                facebookInfluenceEntity.getActivitySubScore(),
                facebookInfluenceEntity.getOthersCommentOnUserPostCumulativeProbability(),
                facebookInfluenceEntity.getOthersLikesOnUserPostCumulativeProbability(),
                facebookInfluenceEntity.getOthersLikesOnUserCommentCumulativeProbability(),
                facebookInfluenceEntity.getAuthoritySubScore(),
                facebookInfluenceEntity.getDnaInfluence(),
                facebookInfluenceEntity.getApplication()
        );
    }

    public static FacebookInfluenceEntity fromAttributeMap(Map<String, AttributeValue> map) {

        // ID and APPLICATION are required: if either is absent, map.get returns null and the getS
        // call throws a NullPointerException.
        String fbAccountId = map.get("ID").getS();
        String application = map.get("APPLICATION").getS();

        // Each score is optional and falls back to 0 when its attribute is missing, so an item
        // holding only ID and APPLICATION reads back with all nine scores at 0.0; a present value
        // that is not a decimal number makes parseDouble throw NumberFormatException.
        double friendsCumulativeProbability = map.get("FRIENDS_PROB") != null ?
                Double.parseDouble(map.get("FRIENDS_PROB").getN()) : 0d;
        double subscribersCumulativeProbability = map.get("SUB_PROB") != null ?
                Double.parseDouble(map.get("SUB_PROB").getN()) : 0d;
        double breadthSubScore = map.get("BREADTH_SUB_SCORE") != null ?
                Double.parseDouble(map.get("BREADTH_SUB_SCORE").getN()) : 0d;
        double activitySubScore = map.get("ACTIVITY_SUB_SCORE") != null ?
                Double.parseDouble(map.get("ACTIVITY_SUB_SCORE").getN()) : 0d;

        double othersCommentOnUserPostCumulativeProbability = map.get("OT_COMM_ON_US_POST_PROB") != null ?
                Double.parseDouble(map.get("OT_COMM_ON_US_POST_PROB").getN()) : 0d;
        double othersLikesOnUserPostCumulativeProbability = map.get("OT_LIKES_ON_US_POST_PROB") != null ?
                Double.parseDouble(map.get("OT_LIKES_ON_US_POST_PROB").getN()) : 0d;
        double othersLikesOnUserCommentCumulativeProbability = map.get("OT_LIKES_ON_US_COMM_PROB") != null ?
                Double.parseDouble(map.get("OT_LIKES_ON_US_COMM_PROB").getN()) : 0d;
        double authoritySubScore = map.get("AUTHORITY_SUB_SCORE") != null ?
                Double.parseDouble(map.get("AUTHORITY_SUB_SCORE").getN()) : 0d;
        double dnaInfluence = map.get("DNA_SCORES") != null ?
                Double.parseDouble(map.get("DNA_SCORES").getN()) : 0d;
        return new FacebookInfluenceEntity(fbAccountId,
                friendsCumulativeProbability,
                subscribersCumulativeProbability,
                breadthSubScore,
                activitySubScore,
                othersCommentOnUserPostCumulativeProbability,
                othersLikesOnUserPostCumulativeProbability,
                othersLikesOnUserCommentCumulativeProbability,
                authoritySubScore,
                dnaInfluence,
                application);
    }

    /**
     * Writes the whole item built by the inherited toAttributeMap and returns the same instance it
     * was given.
     */
    public static FacebookInfluenceEntity save(FacebookInfluenceEntity entity, Token token) {
        logger.debug("save");

        String finalTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
        Map<String, AttributeValue> item = entity.toAttributeMap();
        DynamoCommon.putItem(finalTableName, item, token);

        return entity;
    }

    public static FacebookInfluenceEntity fetchById(String fbAccountId, Token token) {
        logger.debug("fetchById");

        String finalTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(fbAccountId));
        // The range key comes from the token's source application, not from a parameter, so this
        // finds only the row stored for the caller's own application.
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

        Map<String, AttributeValue> item = DynamoCommon.fetchItem(finalTableName, key, token);

        // A null from fetchItem means no item matched, and it is passed on to the caller as null.
        if (item == null) {
            return null;
        }

        return fromAttributeMap(item);
    }

    /**
     * Sends keys to batchDelete in groups of BATCH_SIZE: for 50 entities the loop sends a group
     * after the 24th and the 48th, and the tail check sends the last 2. An empty list makes no
     * call.
     */
    public static void deleteItems(List<FacebookInfluenceEntity> itemList, Token token) {
        logger.debug("deleteItems");

        String finalTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
        List<Map<String, AttributeValue>> keys = new ArrayList<>();
        int counter = 0;
        int BATCH_SIZE = 24;
        for (FacebookInfluenceEntity eachItem : itemList) {

            Map<String, AttributeValue> key = new HashMap<>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));
            key.put("APPLICATION", new AttributeValue().withS(eachItem.getApplication()));
            keys.add(key);

            // The pre-increment counts the key just added, so a group is sent exactly when it
            // reaches 24; keys is then replaced rather than cleared, so the list handed to
            // batchDelete is not changed afterwards.
            if (++counter >= BATCH_SIZE) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                keys = new ArrayList<>();
            }
        }
        // Sends the final partial group; without this, up to 23 trailing keys would never be
        // deleted.
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    @Deprecated
    public static List<FacebookInfluenceEntity> fetchThemAll(Token token) {
        logger.debug("fetchThemAll");

        String finalTableName = Dynamo.getFinalTableName(FacebookInfluenceEntity.class);
        List<FacebookInfluenceEntity> facebookInfluenceEntityList = new ArrayList<>();
        // Page size asked for on each scan call; the total returned has no cap, since the loop
        // goes on until no continuation key comes back.
        int howMuch = 50;
        Map<String, AttributeValue> lastEvaluatedKey = null;

        do {
            // The projection must include ID and APPLICATION, because fromAttributeMap reads both
            // without a null check; dropping a score name only makes that score read back as 0.
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName,
                    Lists.newArrayList(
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
                    howMuch,
                    lastEvaluatedKey,
                    token);
            List<Map<String, AttributeValue>> itemList = map.get("SCAN_RESULT_KEY");

            // scanTable returns the continuation key wrapped in a list under
            // SCAN_LAST_EVALUATED_KEY; an empty list ends the loop, otherwise its first map is
            // passed to the next scan to resume after the last item read.
            if (!map.get("SCAN_LAST_EVALUATED_KEY").isEmpty()) {
                lastEvaluatedKey = map.get("SCAN_LAST_EVALUATED_KEY").get(0);
            } else {
                lastEvaluatedKey = null;
            }

            for (Map<String, AttributeValue> eachItem : itemList) {

                facebookInfluenceEntityList.add(fromAttributeMap(eachItem));
            }

        } while (lastEvaluatedKey != null);

        return facebookInfluenceEntityList;
    }
}

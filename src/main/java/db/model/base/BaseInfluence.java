/*
 * Holds one account's influence scores for one application and turns them into a DynamoDB item
 * keyed by ID and APPLICATION. Values are set once in the constructor and read through getters.
 * keyMap gives the two-part key alone, and toAttributeMap gives the full item. Each score is
 * written as a number attribute only when it is non-null, so an absent attribute means the score
 * was not supplied.
 */
package db.model.base;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.HashMap;
import java.util.Map;

public class BaseInfluence {

    /**
     * Attribute names under which toAttributeMap stores each score; they are public, so code
     * reading the item can use the same names.
     */
    public static final String FRIENDS_CUMULATIVE_PROPABILITY_ATTR_NAME = "FRIENDS_PROB";
    public static final String SUBSCRIBERS_CUMULATIVE_PROPABILITY_ATTR_NAME = "SUB_PROB";

    public static final String BREADTH_SUB_SCORE_ATTR_NAME= "BREADTH_SUB_SCORE";
    public static final String ACTIVITY_SUB_SCORE_ATTR_NAME = "ACTIVITY_SUB_SCORE";

    public static final String OTHER_COMMENT_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME = "OT_COMM_ON_US_POST_PROB";
    public static final String OTHER_LIKES_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME = "OT_LIKES_ON_US_POST_PROB";
    public static final String OTHER_LIKES_ON_USER_COMMENTS_CUMULATIVE_PROPABILITY_ATTR_NAME = "OT_LIKES_ON_US_COMM_PROB";

    public static final String AUTHORITY_SUB_SCORE_ATTR_NAME = "AUTHORITY_SUB_SCORE";

    /**
     * Attribute holding dnaInfluence.
     */
    public static final String DNA_INFLUENCE_ATTR_NAME = "DNA_SCORES";


    /**
     * accountId and application together form the item key; both are written as strings in keyMap
     * and toAttributeMap.
     */
    private String accountId;
    /**
     * Boxed Doubles let null stand for a score that was not supplied, which toAttributeMap then
     * leaves out of the item.
     */
    private Double friendsCumulativeProbability;
    private Double subscribersCumulativeProbability;

    private Double breadthSubScore;
    private Double activitySubScore;

    private Double othersCommentOnUserPostCumulativeProbability;
    private Double othersLikesOnUserPostCumulativeProbability;
    private Double othersLikesOnUserCommentCumulativeProbability;

    private Double authoritySubScore;

    private Double dnaInfluence;

    private String application;


    /**
     * Returns the same two entries that toAttributeMap writes first, for use as a lookup or update
     * key.
     */
    public Map<String, AttributeValue> keyMap(){

        Map<String, AttributeValue> keyMap = new HashMap<>();

        keyMap.put("ID", new AttributeValue().withS(this.accountId));
        keyMap.put("APPLICATION", new AttributeValue().withS(this.application));

        return keyMap;

    }

    /**
     * Only null skips a score; 0.0 is written as "0.0". Values are written with Double.toString,
     * so 0.25 becomes "0.25" and 0.00001 becomes "1.0E-5".
     */
    public Map<String, AttributeValue> toAttributeMap() {

        Map<String, AttributeValue> map = new HashMap<>();

        map.put("ID", new AttributeValue().withS(this.accountId));
        map.put("APPLICATION", new AttributeValue().withS(this.application));

        if(friendsCumulativeProbability != null){
            map.put(FRIENDS_CUMULATIVE_PROPABILITY_ATTR_NAME, new AttributeValue()
                    .withN(this.friendsCumulativeProbability.toString()));
        }

        if(subscribersCumulativeProbability != null){
            map.put(SUBSCRIBERS_CUMULATIVE_PROPABILITY_ATTR_NAME, new AttributeValue().withN(this.subscribersCumulativeProbability.toString()));
        }

        if(breadthSubScore != null){
            map.put(BREADTH_SUB_SCORE_ATTR_NAME, new AttributeValue().withN(this.breadthSubScore.toString()));
        }

        if(activitySubScore != null){
            map.put(ACTIVITY_SUB_SCORE_ATTR_NAME, new AttributeValue().withN(this.activitySubScore.toString()));
        }

        if(othersCommentOnUserPostCumulativeProbability != null){
            map.put(OTHER_COMMENT_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME, new AttributeValue().withN(this.othersCommentOnUserPostCumulativeProbability.toString()));
        }

        if(othersLikesOnUserPostCumulativeProbability != null){
            map.put(OTHER_LIKES_ON_USER_POST_CUMULATIVE_PROPABILITY_ATTR_NAME, new AttributeValue().withN(this.othersLikesOnUserPostCumulativeProbability.toString()));
        }

        if(othersLikesOnUserCommentCumulativeProbability != null){
            map.put(OTHER_LIKES_ON_USER_COMMENTS_CUMULATIVE_PROPABILITY_ATTR_NAME, new AttributeValue().withN(this.othersLikesOnUserCommentCumulativeProbability.toString()));
        }

        if(authoritySubScore != null){
            map.put(AUTHORITY_SUB_SCORE_ATTR_NAME, new AttributeValue().withN(this.authoritySubScore.toString()));
        }

        if(dnaInfluence != null){
            map.put(DNA_INFLUENCE_ATTR_NAME, new AttributeValue().withN(this.dnaInfluence.toString()));
        }

        return map;
    }

    /**
     * Nine Double parameters in a row take their meaning from position only, so swapping two
     * arguments still compiles and stores values under the wrong attribute names.
     */
    public BaseInfluence(String accountId, Double friendsCumulativeProbability, Double subscribersCumulativeProbability,
                         Double breadthSubScore, Double activitySubScore,
                         Double othersCommentOnUserPostCumulativeProbability, Double othersLikesOnUserPostCumulativeProbability,
                         Double othersLikesOnUserCommentCumulativeProbability, Double authoritySubScore, Double dnaInfluence,
                         String application) {

        this.accountId = accountId;
        this.friendsCumulativeProbability = friendsCumulativeProbability;
        this.subscribersCumulativeProbability = subscribersCumulativeProbability;

        this.breadthSubScore = breadthSubScore;
        this.activitySubScore = activitySubScore;

        this.othersCommentOnUserPostCumulativeProbability = othersCommentOnUserPostCumulativeProbability;
        this.othersLikesOnUserPostCumulativeProbability = othersLikesOnUserPostCumulativeProbability;
        this.othersLikesOnUserCommentCumulativeProbability = othersLikesOnUserCommentCumulativeProbability;

        this.authoritySubScore = authoritySubScore;

        this.dnaInfluence = dnaInfluence;

        this.application = application;

    }

    public String getAccountId() {
        return accountId;
    }

    public Double getFriendsCumulativeProbability() {
        return friendsCumulativeProbability;
    }

    public Double getSubscribersCumulativeProbability() {
        return subscribersCumulativeProbability;
    }

    public Double getBreadthSubScore() {
        return breadthSubScore;
    }

    public Double getActivitySubScore() {
        return activitySubScore;
    }

    public Double getOthersCommentOnUserPostCumulativeProbability() {
        return othersCommentOnUserPostCumulativeProbability;
    }

    public Double getOthersLikesOnUserPostCumulativeProbability() {
        return othersLikesOnUserPostCumulativeProbability;
    }

    public Double getOthersLikesOnUserCommentCumulativeProbability() {
        return othersLikesOnUserCommentCumulativeProbability;
    }

    /**
     * Null when no DNA score was supplied.
     */
    public Double getDnaInfluence() {
        return dnaInfluence;
    }

    public Double getAuthoritySubScore() {
        return authoritySubScore;
    }

    /**
     * Second part of the key, paired with accountId in keyMap.
     */
    public String getApplication() {
        return application;
    }

}

/*
 * Holds counts of friends, subscribers, posts and others' comments and likes for one account and
 * application, together with the time the counts were updated. It turns them into a DynamoDB item
 * keyed by ID and APPLICATION. Counts are written as number attributes and the update time as a
 * string, each only when non-null.
 */
package db.model.base;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDateTime;

/**
 * We need number of friends, number of subscribers, number of posts, others comment on user post,
 * others likes on user post, others likes on user comment.
 */

public class BaseProfileMetaInfo {

    /**
     * Attribute names used by toAttributeMap, public so code reading the item can use the same
     * names.
     */
    public static final String NUMBER_OF_FRIENDS_ATTR_NAME = "FRIENDS";
    public static final String NUMBER_OF_SUBSCRIBERS_ATTR_NAME = "SUBSCRIBERS";
    public static final String NUMBER_OF_POST_ATTR_NAME = "POSTS";
    public static final String OTHERS_COMMENT_ON_USER_POST_ATTR_NAME = "OTHER_COMMENTS_ON_USER_POSTS";
    public static final String OTHERS_LIKES_ON_USER_POST_ATTR_NAME = "OTHER_LIKES_ON_USER_POSTS";
    public static final String OTHERS_LIKES_ON_USER_COMMENT_ATTR_NAME = "OTHER_LIKES_ON_USER_COMMENTS";
    /**
     * Written as a string attribute, not a number.
     */
    public static final String UPDATE_DATE_TIME_ATTR_NAME = "UPDATE_TIME";

    private String accountId;
    private Integer numberOfFriends;
    private Integer numberOfSubscribers;
    private Integer numberOfPost;
    private Integer othersCommentOnUserPost;
    private Integer othersLikesOnUserPost;
    private Integer othersLikesOnUserComment;
    /**
     * Joda local time with no time zone, so the stored string carries no offset.
     */
    private LocalDateTime updateDateTime;

    private String application;

    /**
     * Seven Integer-like positional arguments share one type, so swapping two still compiles and
     * stores counts under the wrong names.
     */
    public BaseProfileMetaInfo(String accountId, Integer numberOfFriends, Integer numberOfSubscribers,
                               Integer numberOfPost, Integer othersCommentOnUserPost, Integer othersLikesOnUserPost,
                               Integer othersLikesOnUserComment, LocalDateTime updateDateTime,
                               String application) {

        this.accountId = accountId;
        this.numberOfFriends = numberOfFriends;
        this.numberOfSubscribers = numberOfSubscribers;
        this.numberOfPost = numberOfPost;
        this.othersCommentOnUserPost = othersCommentOnUserPost;
        this.othersLikesOnUserPost = othersLikesOnUserPost;
        this.othersLikesOnUserComment = othersLikesOnUserComment;
        this.updateDateTime = updateDateTime;

        this.application = application;

    }

    public String getAccountId() {
        return accountId;
    }

    public Integer getNumberOfFriends() {
        return numberOfFriends;
    }

    public Integer getNumberOfSubscribers() {
        return numberOfSubscribers;
    }

    public Integer getNumberOfPost() {
        return numberOfPost;
    }

    public Integer getOthersCommentOnUserPost() {
        return othersCommentOnUserPost;
    }

    public Integer getOthersLikesOnUserPost() {
        return othersLikesOnUserPost;
    }

    public Integer getOthersLikesOnUserComment() {
        return othersLikesOnUserComment;
    }

    public LocalDateTime getUpdateDateTime() {
        return updateDateTime;
    }

    public String getApplication() {
        return application;
    }

    /**
     * Two-part key of ID and APPLICATION, matching the first two entries of toAttributeMap.
     */
    public Map<String, AttributeValue> keyMap(){

        Map<String, AttributeValue> keyMap = new HashMap<>();

        keyMap.put("ID", new AttributeValue().withS(this.accountId));
        keyMap.put("APPLICATION", new AttributeValue().withS(this.application));

        return keyMap;

    }

    /**
     * Counts are written with Integer.toString, so 0 becomes "0" and is kept; only null is left
     * out. Negative values are written as given.
     */
    public Map<String, AttributeValue> toAttributeMap() {

        Map<String, AttributeValue> map = new HashMap<>();

        map.put("ID", new AttributeValue().withS(this.accountId));
        map.put("APPLICATION", new AttributeValue().withS(this.application));

        if(numberOfFriends != null) {map.put(NUMBER_OF_FRIENDS_ATTR_NAME, new AttributeValue().withN(this.numberOfFriends.toString()));}
        if(numberOfSubscribers != null){map.put(NUMBER_OF_SUBSCRIBERS_ATTR_NAME, new AttributeValue().withN(this.numberOfSubscribers.toString()));}
        if(numberOfPost != null){map.put(NUMBER_OF_POST_ATTR_NAME, new AttributeValue().withN(this.numberOfPost.toString()));}
        if(othersCommentOnUserPost != null){map.put(OTHERS_COMMENT_ON_USER_POST_ATTR_NAME, new AttributeValue().withN(this.othersCommentOnUserPost.toString()));}
        if(othersLikesOnUserPost != null){map.put(OTHERS_LIKES_ON_USER_POST_ATTR_NAME, new AttributeValue().withN(this.othersLikesOnUserPost.toString()));}
        if(othersLikesOnUserComment != null){map.put(OTHERS_LIKES_ON_USER_COMMENT_ATTR_NAME, new AttributeValue().withN(this.othersLikesOnUserComment.toString()));}
        // LocalDateTime.toString gives the ISO form with milliseconds and no zone, so reading the
        // value back means parsing that string.
        if(updateDateTime != null){map.put(UPDATE_DATE_TIME_ATTR_NAME, new AttributeValue().withS(this.updateDateTime.toString()));}

        return map;
    }


}

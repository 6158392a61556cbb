/*
 * Maps one friend record of an account to a DynamoDB item and back, and holds the static queries,
 * batch writes and deletes for the friends table. Each item is keyed by the account id in "ID"
 * plus FRIEND_ID, and the constructor derives two lower-cased search attributes from the name that
 * toAttributeMap stores for the name-prefix and per-network index queries. Every read goes through
 * fromAttributeMap, which calls the constructor again, so the derived attributes are always
 * rebuilt from name and network rather than read back. The list queries repeat one pattern: build
 * an EQ condition on "ID", call DynamoCommon, take the item list and the last-evaluated-key list
 * from the returned map, and loop while a key came back. Writes and deletes send fixed-size
 * batches of at most 24.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.google.common.collect.Lists;

import constants.SocialNetworks;

import db.annotation.DynamoEntity;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The table has FRIEND_ID as its range key and three local secondary indexes, on NAME, NAME_LC and
 * NETWORK_NAME_LC; every method resolves the physical table name from this class through
 * Dynamo.getFinalTableName.
 */
@DynamoEntity(tableName = "social.friends", rangeKeyName = SocialFriendsEntity.RANGE_KEY_ATTR_NAME, localSecondaryIndex_1 = SocialFriendsEntity.LOCAL_SECONDARY_INDEX_ATTR_NAME, localSecondaryIndex_2 = SocialFriendsEntity.NAME_IN_LOWER_CASE, localSecondaryIndex_3 = SocialFriendsEntity.NETWORK_PLUS_NAME_IN_LOWER_CASE)
public class SocialFriendsEntity {

    private static final Logger logger = LoggerFactory.getLogger(SocialFriendsEntity.class);

    /**
     * The attribute names below are shared by toAttributeMap, fromAttributeMap and the query
     * conditions, so renaming one changes the item layout and the index conditions together.
     */
    public static final String RANGE_KEY_ATTR_NAME = "FRIEND_ID";
    /**
     * NAME is both the stored display name and the sort key of one local secondary index.
     */
    public static final String LOCAL_SECONDARY_INDEX_ATTR_NAME = "NAME";
    public static final String GENDER_ATTR_NAME = "GENDER";
    public static final String LOCALE_ATTR_NAME = "LOCALE";
    public static final String EMAIL_ATTR_NAME = "EMAIL";
    public static final String PICTURE_ATTR_NAME = "PICTURE";
    public static final String NETWORK_ATTR_NAME = "NETWORK";
    public static final String INVITED_AT_ATTR_NAME = "INVITED_AT";

    /**
     * NAME_LC holds the lower-cased name so a BEGINS_WITH on a lower-cased prefix matches names
     * regardless of case.
     */
    public static final String NAME_IN_LOWER_CASE = "NAME_LC";
    /**
     * NETWORK_NAME_LC is the network string followed directly by the lower-cased name, so a
     * BEGINS_WITH on the network alone limits a query to one network and the rest of the value
     * orders it by name.
     */
    public static final String NETWORK_PLUS_NAME_IN_LOWER_CASE = "NETWORK_NAME_LC";

    private String dnaId;
    private String friendId;
    private String name;
    private String gender;
    private String locale;
    private String email;
    private String pictureUrl;
    private String network;
    /**
     * Milliseconds since the epoch when the friend was invited; 0 stands for not invited, both
     * after fromAttributeMap finds no INVITED_AT and after createCopyMappedToDifferentDnaAccount.
     */
    private long invitedAt;

    /**
     * The two derived values below are set only by the constructor and stay null when the name is
     * null or empty, in which case toAttributeMap leaves them out of the item.
     */
    private String nameInLowerCase;
    private String networkPlusNameInLowerCase;


    /**
     * Compares the eight stored string fields with null-safe equality; invitedAt and the two
     * derived fields are not compared. A null argument throws NullPointerException at the first
     * access to that.dnaId.
     */
    public boolean isEquals(SocialFriendsEntity that) {
        if (dnaId != null ? !dnaId.equals(that.dnaId) : that.dnaId != null) return false;
        if (email != null ? !email.equals(that.email) : that.email != null) return false;
        if (friendId != null ? !friendId.equals(that.friendId) : that.friendId != null) return false;
        if (gender != null ? !gender.equals(that.gender) : that.gender != null) return false;
        if (locale != null ? !locale.equals(that.locale) : that.locale != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (network != null ? !network.equals(that.network) : that.network != null) return false;
        if (pictureUrl != null ? !pictureUrl.equals(that.pictureUrl) : that.pictureUrl != null) return false;

        return true;
    }


    /**
     * Returns a new entity that keeps this entity's key, network and invitedAt and takes name,
     * gender, locale, email and picture from that; going through the constructor rebuilds the
     * lower-cased fields from the new name and this network.
     */
    public SocialFriendsEntity updateProfileAttributeFrom(SocialFriendsEntity that) {
        return new SocialFriendsEntity(this.dnaId, this.friendId, that.name, that.gender, that.locale, that.email, that.pictureUrl,
                this.network, this.invitedAt);
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash over the same strings plus invitedAt, with null contributing
        // 0; the long is folded into an int by XOR-ing its upper 32 bits onto its lower 32.
        int result = dnaId != null ? dnaId.hashCode() : 0;
        result = 31 * result + (friendId != null ? friendId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (gender != null ? gender.hashCode() : 0);
        result = 31 * result + (locale != null ? locale.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (pictureUrl != null ? pictureUrl.hashCode() : 0);
        result = 31 * result + (network != null ? network.hashCode() : 0);
        // For invitedAt 4294967297 (upper half 1, lower half 1) the XOR gives 0, so that timestamp
        // adds nothing to the hash.
        result = 31 * result + (int) (invitedAt ^ (invitedAt >>> 32));
        return result;
    }

    public SocialFriendsEntity(String dnaId, String friendId, String name, String gender, String locale, String email, String pictureUrl, String network, long invitedAt) {
        this.dnaId = dnaId;
        this.friendId = friendId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.network = network;
        this.invitedAt = invitedAt;

        // The derived attributes exist only for a non-empty name. Example: network "NET" and name
        // "Ann Lee" give nameInLowerCase "ann lee" and networkPlusNameInLowerCase "NETann lee". A
        // non-empty name with a null network throws NullPointerException at the concat.
        if (name != null && !name.isEmpty()) {
            this.nameInLowerCase = name.toLowerCase();
            this.networkPlusNameInLowerCase = network.concat(name.toLowerCase());
        }
    }

    /**
     * Rebuilds an entity from every constructor field, invitedAt included, so the derived fields
     * are recomputed.
     */
    public static SocialFriendsEntity createCopy(SocialFriendsEntity socialFriendsEntity) {
        return new SocialFriendsEntity(socialFriendsEntity.dnaId, socialFriendsEntity.friendId,
                socialFriendsEntity.name, socialFriendsEntity.gender, socialFriendsEntity.locale, socialFriendsEntity.email,
                socialFriendsEntity.pictureUrl, socialFriendsEntity.network, socialFriendsEntity.invitedAt);
    }

    /**
     * Same copy, but under newDnaId and with invitedAt forced to 0, so the friend counts as not
     * invited for the new account and passes the 24-hour filter in
     * findAllFriendsForSocialNetworkSortedByName.
     */
    public static SocialFriendsEntity createCopyMappedToDifferentDnaAccount(SocialFriendsEntity socialFriendsEntity, String newDnaId) {
        return new SocialFriendsEntity(newDnaId, socialFriendsEntity.friendId,
                socialFriendsEntity.name, socialFriendsEntity.gender, socialFriendsEntity.locale, socialFriendsEntity.email,
                socialFriendsEntity.pictureUrl, socialFriendsEntity.network, 0);
    }

    public String getDnaId() {
        return dnaId;
    }

    public String getFriendId() {
        return friendId;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLocale() {
        return locale;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getNetwork() {
        return network;
    }

    public long getInvitedAt() {
        return invitedAt;
    }

    /**
     * "ID", FRIEND_ID and INVITED_AT are always put; every other string is put only when non-null
     * and non-empty, so an empty string round-trips through fromAttributeMap as null.
     */
    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> map = new HashMap<String, AttributeValue>();

        map.put("ID", new AttributeValue().withS(dnaId));
        map.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withS(friendId));

        if (name != null && !name.isEmpty()) {
            map.put(LOCAL_SECONDARY_INDEX_ATTR_NAME, new AttributeValue().withS(name));
        }
        if (gender != null && !gender.isEmpty()) {
            map.put(GENDER_ATTR_NAME, new AttributeValue().withS(gender));
        }
        if (locale != null && !locale.isEmpty()) {
            map.put(LOCALE_ATTR_NAME, new AttributeValue().withS(locale));
        }
        if (email != null && !email.isEmpty()) {
            map.put(EMAIL_ATTR_NAME, new AttributeValue().withS(email));
        }
        if (pictureUrl != null && !pictureUrl.isEmpty()) {
            map.put(PICTURE_ATTR_NAME, new AttributeValue().withS(pictureUrl));
        }
        if (network != null && !network.isEmpty()) {
            map.put(NETWORK_ATTR_NAME, new AttributeValue().withS(network));
        }

        if (nameInLowerCase != null && !nameInLowerCase.isEmpty()) {
            map.put(NAME_IN_LOWER_CASE, new AttributeValue().withS(nameInLowerCase));
        }

        if (networkPlusNameInLowerCase != null && !networkPlusNameInLowerCase.isEmpty()) {
            map.put(NETWORK_PLUS_NAME_IN_LOWER_CASE, new AttributeValue().withS(networkPlusNameInLowerCase));
        }

        // INVITED_AT is written as a DynamoDB number, which is why fromAttributeMap reads it with
        // getN and Long.parseLong.
        map.put(INVITED_AT_ATTR_NAME, new AttributeValue().withN(Long.toString(invitedAt)));
        return map;
    }

    /**
     * "ID" and FRIEND_ID must be present: for a missing one map.get returns null and getS throws
     * NullPointerException. Every other attribute is optional and becomes null, or 0 for
     * INVITED_AT. NAME_LC and NETWORK_NAME_LC are not read because the constructor derives them
     * again.
     */
    public static SocialFriendsEntity fromAttributeMap(Map<String, AttributeValue> map) {

        String dnaId = map.get("ID").getS();
        String friendId = map.get(RANGE_KEY_ATTR_NAME).getS();

        String name = map.get(LOCAL_SECONDARY_INDEX_ATTR_NAME) != null ? map.get(LOCAL_SECONDARY_INDEX_ATTR_NAME).getS() : null;
        String gender = map.get(GENDER_ATTR_NAME) != null ? map.get(GENDER_ATTR_NAME).getS() : null;
        String locale = map.get(LOCALE_ATTR_NAME) != null ? map.get(LOCALE_ATTR_NAME).getS() : null;
        String email = map.get(EMAIL_ATTR_NAME) != null ? map.get(EMAIL_ATTR_NAME).getS() : null;
        String pictureUrl = map.get(PICTURE_ATTR_NAME) != null ? map.get(PICTURE_ATTR_NAME).getS() : null;
        String network = map.get(NETWORK_ATTR_NAME) != null ? map.get(NETWORK_ATTR_NAME).getS() : null;
        long invitedAt = map.get(INVITED_AT_ATTR_NAME) != null ? Long.parseLong(map.get(INVITED_AT_ATTR_NAME).getN()) : 0;
        return new SocialFriendsEntity(dnaId, friendId, name, gender, locale, email, pictureUrl, network, invitedAt);
    }

    /**
     * Looks up one item by its full key, the account id and the friend id, and returns null when
     * DynamoCommon.fetchItem returns no item.
     */
    public static SocialFriendsEntity fetchById(String dnaId, String friendId, Token token) {
        logger.debug("fetchById()");

        String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);

        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put("ID", new AttributeValue().withS(dnaId));
        key.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withS(friendId));

        Map<String, AttributeValue> item = DynamoCommon.fetchItem(finalTableName, key, token);

        if (item == null) {
            return null;
        }
        return fromAttributeMap(item);
    }

    /**
     * Writes all entities with DynamoCommon.batchWrite, at most 24 per call, keyed by the final
     * table name. Example: 50 entities produce calls with 24, 24 and 2 items; an empty list makes
     * no call.
     */
    public static void saveList(List<SocialFriendsEntity> friendList, Token token) {
        logger.debug("saveList()");

        final int BATCH_WRITE_MAX = 24;
        int counter = 0;

        String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);

        Map<String, List<Map<String, AttributeValue>>> items =
                new HashMap<String, List<Map<String, AttributeValue>>>();

        List<Map<String, AttributeValue>> itemList =
                new ArrayList<Map<String, AttributeValue>>();

        items.put(finalTableName, itemList);

        for (SocialFriendsEntity eachEntity : friendList) {
            itemList.add(eachEntity.toAttributeMap());
            counter++;

            // After a full batch is sent, a fresh map and list are built rather than cleared, so
            // the collections already handed to batchWrite are not changed afterwards.
            if (counter >= BATCH_WRITE_MAX) {
                DynamoCommon.batchWrite(items, token);
                counter = 0;
                items = new HashMap<String, List<Map<String, AttributeValue>>>();
                itemList = new ArrayList<Map<String, AttributeValue>>();
                items.put(finalTableName, itemList);
            }
        }

        // Sends the final partial batch; counter is 0 here only when the list was empty or its
        // size is a multiple of 24.
        if (counter > 0) {
            DynamoCommon.batchWrite(items, token);
        }
    }

    /**
     * Returns every friend of the account by querying on the "ID" hash key in pages of 50 and
     * following the last evaluated key until DynamoCommon returns an empty key list.
     */
    public static List<SocialFriendsEntity> findAllFriendsSortedByFriendId(String dnaId, Token token) {
        logger.debug("findAllFriends");

        Map<String, AttributeValue> lastEvaluatedKey = null;

        String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);

        List<SocialFriendsEntity> result = new ArrayList<SocialFriendsEntity>();

        // build the condition.
        Condition hashKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));

        Map<String, Condition> conditionMap = new HashMap<String, Condition>();
        conditionMap.put("ID", hashKeyCondition);

        Map<String, List<Map<String, AttributeValue>>> queryResult;

        final int QUERY_SIZE = 50;

        do {
            queryResult = DynamoCommon.query(finalTableName, conditionMap, QUERY_SIZE, lastEvaluatedKey, true, token);
            List<Map<String, AttributeValue>> itemsList = queryResult.get("QUERY_RESULT_KEY");
            List<Map<String, AttributeValue>> lastEvaluatedKeyList = queryResult.get("QUERY_LAST_EVALUATED_KEY");

            // An empty last-key list marks the final page; otherwise its first map becomes the
            // start key of the next query.
            if (lastEvaluatedKeyList.isEmpty()) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);
            }

            for (Map<String, AttributeValue> eachItem : itemsList) {
                result.add(fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);
        return result;
    }


    /**
     * Returns one page of at most count friends in a single query, with no follow-up pages. With a
     * startFromFriendId the GT condition on FRIEND_ID starts strictly after that id, so a caller
     * can pass the last id of the previous page; with null it starts from the first item.
     */
    public static List<SocialFriendsEntity> findAllFriendsSortedByFriendId(String dnaId, String startFromFriendId,
                                                                           int count, Token token) {
        logger.debug("findAllFriends start from : " + startFromFriendId + " count : " + count);

        String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);

        List<SocialFriendsEntity> result = new ArrayList<SocialFriendsEntity>();

        Map<String, Condition> conditionMap = new HashMap<String, Condition>();

        Condition hashKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));

        conditionMap.put("ID", hashKeyCondition);

        if (startFromFriendId != null) {
            Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.GT.toString())
                    .withAttributeValueList(new AttributeValue().withS(startFromFriendId));
            conditionMap.put(RANGE_KEY_ATTR_NAME, rangeKeyCondition);
        }

        // The last evaluated key is not read, so the result may hold fewer than count items even
        // when more exist.
        Map<String, List<Map<String, AttributeValue>>> queryResult = DynamoCommon.query(finalTableName, conditionMap, count, null, true, token);

        List<Map<String, AttributeValue>> itemsList = queryResult.get("QUERY_RESULT_KEY");

        for (Map<String, AttributeValue> eachItem : itemsList) {
            result.add(fromAttributeMap(eachItem));
        }

        return result;
    }


    /**
     * Pages through one network's friends in NETWORK_NAME_LC index order, skipping friends invited
     * in the last 24 hours, until count friends are collected or the pages run out.
     */
    public static List<SocialFriendsEntity> findAllFriendsForSocialNetworkSortedByName(String dnaId, SocialNetworks network,
                                                                                       String startFromFriendId,
                                                                                       String startFromFriendName,
                                                                                       int count, Token token) {
        logger.debug("findAllFriendsForSocialNetworkSortedByName startFromFriendId network : " + startFromFriendId + " count : " + count);

        String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);

        List<SocialFriendsEntity> result = new ArrayList<SocialFriendsEntity>();

        Map<String, Condition> conditionMap = new HashMap<String, Condition>();

        Condition hashKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));

        conditionMap.put("ID", hashKeyCondition);

        // BEGINS_WITH on network.name() works because the stored NETWORK_NAME_LC begins with the
        // network string, so only rows whose stored network string begins with network.name()
        // match.
        Condition indexKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.BEGINS_WITH.toString())
                .withAttributeValueList(new AttributeValue().withS(network.name()));

        conditionMap.put(NETWORK_PLUS_NAME_IN_LOWER_CASE, indexKeyCondition);

        // create the exclusiveBoundary
        Map<String, AttributeValue> lastEvaluatedKey = null;

        // The exclusive start key is rebuilt from the previous page's last friend. A query on a
        // local secondary index needs the table keys plus the index key, so it holds "ID",
        // FRIEND_ID and NETWORK_NAME_LC, the last built the same way as in the constructor.
        // startFromFriendName must not be null when startFromFriendId is given.
        if (startFromFriendId != null) {
            lastEvaluatedKey = new HashMap<String, AttributeValue>();
            lastEvaluatedKey.put("ID", new AttributeValue().withS(dnaId));
            lastEvaluatedKey.put(SocialFriendsEntity.RANGE_KEY_ATTR_NAME, new AttributeValue().withS(startFromFriendId));
            lastEvaluatedKey.put(SocialFriendsEntity.NETWORK_PLUS_NAME_IN_LOWER_CASE, new AttributeValue().withS(network.name().concat(startFromFriendName.toLowerCase())));
        }


        // The cutoff is the local time 24 hours ago in epoch milliseconds. Example: with now at T
        // ms, the cutoff is T - 86400000; a friend invited at T - 3600000 is skipped, one invited
        // at T - 90000000 is kept.
        LocalDateTime twentyFourHoursAgo = LocalDateTime.now().minusHours(24);
        long twentyFourHoursBeforeLong = twentyFourHoursAgo.toDate().getTime();

        // count is also the page size, so filtered items may leave a page short and the loop keeps
        // fetching pages while a last evaluated key comes back.
        do {
            Map<String, List<Map<String, AttributeValue>>> queryResult = DynamoCommon.querySortedBySecondIndex(finalTableName, conditionMap, count,
                    lastEvaluatedKey, NETWORK_PLUS_NAME_IN_LOWER_CASE, true, token);

            List<Map<String, AttributeValue>> itemsList = queryResult.get("QUERY_RESULT_KEY");
            List<Map<String, AttributeValue>> lastEvaluatedKeyList = queryResult.get("QUERY_LAST_EVALUATED_KEY");

            if (lastEvaluatedKeyList.isEmpty()) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);
            }

            for (Map<String, AttributeValue> eachItem : itemsList) {
                SocialFriendsEntity socialFriendsEntity = SocialFriendsEntity.fromAttributeMap(eachItem);
                // invitedAt 0 means never invited, so such friends are always kept.
                if (socialFriendsEntity.getInvitedAt() > 0) {
                    if (socialFriendsEntity.getInvitedAt() >= twentyFourHoursBeforeLong) {
                        // skip friends invited within the last 24 hours
                        continue;
                    }
                }

                result.add(SocialFriendsEntity.fromAttributeMap(eachItem));
                // Returns as soon as count friends are collected; the remaining items of the page
                // are not read.
                if (result.size() == count) {
                    return result;
                }
            }

        } while (lastEvaluatedKey != null);

        return result;
    }

    /**
     * Returns every friend on one network by querying pages of 50 with a BEGINS_WITH on FRIEND_ID,
     * which relies on friend ids of that network starting with network.getTableIdPrefix(); no
     * invitation filter is applied.
     */
    public static List<SocialFriendsEntity> findAllFriendsForSocialNetwork(String dnaId, SocialNetworks network,
                                                                            Token token) {
        logger.debug("findAllFriendsForSocialNetworkSortedByName : " + network.name());

        String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);

        List<SocialFriendsEntity> result = new ArrayList<SocialFriendsEntity>();

        Map<String, Condition> conditionMap = new HashMap<String, Condition>();

        Condition hashKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
                    .withAttributeValueList(new AttributeValue().withS(dnaId));

        conditionMap.put("ID", hashKeyCondition);

        Condition rangeKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.BEGINS_WITH.toString())
                    .withAttributeValueList(new AttributeValue().withS(network.getTableIdPrefix()));

        conditionMap.put(SocialFriendsEntity.RANGE_KEY_ATTR_NAME, rangeKeyCondition);

        Map<String, AttributeValue> lastEvaluatedKey = null;

        Map<String, List<Map<String, AttributeValue>>> queryResult;

        final int QUERY_SIZE = 50;


        do {
            queryResult = DynamoCommon.query(finalTableName, conditionMap, QUERY_SIZE, lastEvaluatedKey, true, token);
            List<Map<String, AttributeValue>> itemsList = queryResult.get("QUERY_RESULT_KEY");
            List<Map<String, AttributeValue>> lastEvaluatedKeyList = queryResult.get("QUERY_LAST_EVALUATED_KEY");

            if (lastEvaluatedKeyList.isEmpty()) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);
            }

            for (Map<String, AttributeValue> eachItem : itemsList) {
                result.add(SocialFriendsEntity.fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);

        return result;
    }

    /**
     * Returns every friend of the account, paging through the NAME index 50 items at a time until
     * no last evaluated key is returned. Friends with no name lack the NAME attribute and so are
     * not in that index.
     */
    public static List<SocialFriendsEntity> findAllFriendsSortedByFriendName(String dnaId, Token token) {

        logger.debug("findAllFriendsSortedByFriendName");

        Map<String, AttributeValue> lastEvaluatedKey = null;

        String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);

        List<SocialFriendsEntity> result = new ArrayList<SocialFriendsEntity>();

        // build the condition.
        Condition hashKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));

        Map<String, Condition> conditionMap = new HashMap<String, Condition>();
        conditionMap.put("ID", hashKeyCondition);

        Map<String, List<Map<String, AttributeValue>>> queryResult;

        final int QUERY_SIZE = 50;

        do {
            queryResult = DynamoCommon.querySortedBySecondIndex(finalTableName, conditionMap, QUERY_SIZE,
                    lastEvaluatedKey, LOCAL_SECONDARY_INDEX_ATTR_NAME, true, token);

            List<Map<String, AttributeValue>> itemsList = queryResult.get("QUERY_RESULT_KEY");
            List<Map<String, AttributeValue>> lastEvaluatedKeyList = queryResult.get("QUERY_LAST_EVALUATED_KEY");

            if (lastEvaluatedKeyList.isEmpty()) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);
            }

            for (Map<String, AttributeValue> eachItem : itemsList) {
                result.add(fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);
        return result;
    }

    /**
     * Returns one page of at most count friends from the NAME index in a single query. The page
     * starts after the given friend only when both startFromFriendId and startFromName are
     * non-null; if either is null it starts from the beginning.
     */
    public static List<SocialFriendsEntity> findAllFriendsSortedByFriendName(String dnaId, String startFromFriendId,
                                                                             String startFromName, int count, Token token) {
        logger.debug("findAllFriendsSortedByFriendName startFromFriendId : " + startFromFriendId + " count : " + count);

        String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);

        List<SocialFriendsEntity> result = new ArrayList<SocialFriendsEntity>();

        Condition hashKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));

        Map<String, Condition> conditionMap = new HashMap<String, Condition>();

        // map the table hash key to its condition
        conditionMap.put("ID", hashKeyCondition);

        Map<String, AttributeValue> lastEvaluatedKey = null;

        // The exclusive start key carries the table keys and the NAME index key, the shape a local
        // secondary index query needs to resume after that item.
        if (startFromFriendId != null && startFromName != null) {
            // set up the exclusive start key for drilling down to the items after the lastEvaluatedKey
            lastEvaluatedKey = new HashMap<String, AttributeValue>();
            lastEvaluatedKey.put("ID", new AttributeValue().withS(dnaId));
            lastEvaluatedKey.put(SocialFriendsEntity.RANGE_KEY_ATTR_NAME, new AttributeValue().withS(startFromFriendId));
            lastEvaluatedKey.put(LOCAL_SECONDARY_INDEX_ATTR_NAME,  new AttributeValue().withS(startFromName));
        }

        Map<String, List<Map<String, AttributeValue>>> queryResult = DynamoCommon.querySortedBySecondIndex(finalTableName, conditionMap, count,
                lastEvaluatedKey, LOCAL_SECONDARY_INDEX_ATTR_NAME, true, token);

        List<Map<String, AttributeValue>> itemsList = queryResult.get("QUERY_RESULT_KEY");

        for (Map<String, AttributeValue> eachItem : itemsList) {
            result.add(fromAttributeMap(eachItem));
        }

        return result;
    }

    /**
     * Finds up to count friends whose lower-cased name starts with nameBeginsWith, paging the
     * NAME_LC index 50 at a time. The network filter is applied after each page is read, and a
     * null network accepts every network.
     */
    public static List<SocialFriendsEntity> findFriendsFromSocialNetworksWithNameBeginsWith(String dnaId, SocialNetworks network,
                                                                                            String nameBeginsWith, int count, Token token) {

        logger.debug("findFriendsFromSocialNetworksWithNameBeginsWith network : " + network + " name starts with : " + nameBeginsWith + " count : " + Integer.toString(count));

        final int QUERY_SIZE = 50;

        String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);

        // Lower-casing the prefix matches the lower-cased values in NAME_LC, so "An" and "an" find
        // the same friends; a null nameBeginsWith throws NullPointerException here.
        String nameBeginsWithLowerCase = nameBeginsWith.toLowerCase();

        List<SocialFriendsEntity> result = new ArrayList<SocialFriendsEntity>();

        // build the condition.
        Condition hashKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(dnaId));

        Map<String, Condition> conditionMap = new HashMap<String, Condition>();
        conditionMap.put("ID", hashKeyCondition);

        Condition nameCondition = new Condition().withComparisonOperator(ComparisonOperator.BEGINS_WITH.toString())
                .withAttributeValueList(new AttributeValue().withS(nameBeginsWithLowerCase));

        conditionMap.put(NAME_IN_LOWER_CASE, nameCondition);

        // to iterate on the list from dynamoDb
        Map<String, AttributeValue> lastEvaluatedKey = null;

        Map<String, List<Map<String, AttributeValue>>> queryResult;

        do {
            queryResult = DynamoCommon.querySortedBySecondIndex(finalTableName, conditionMap, QUERY_SIZE,
                    lastEvaluatedKey, NAME_IN_LOWER_CASE, true, token);

            List<Map<String, AttributeValue>> itemsList = queryResult.get("QUERY_RESULT_KEY");
            List<Map<String, AttributeValue>> lastEvaluatedKeyList = queryResult.get("QUERY_LAST_EVALUATED_KEY");

            if (lastEvaluatedKeyList.isEmpty()) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);
            }

            for (Map<String, AttributeValue> eachItem : itemsList) {

                final SocialFriendsEntity socialFriendsEntity = fromAttributeMap(eachItem);

                // A match adds the friend and continues, so the null-network branch below is not
                // reached for it; items from other networks fall through both checks and are
                // dropped.
                if (network != null && socialFriendsEntity.getNetwork().equals(network.name())) {
                    result.add(socialFriendsEntity);

                    // Returns as soon as count matches are collected, possibly in the middle of a
                    // page.
                    if (result.size() == count) {
                        return result;
                    }
                    continue;
                }

                if (network == null) {
                    result.add(socialFriendsEntity);

                    if (result.size() == count) {
                        return result;
                    }
                }
            }

        } while (lastEvaluatedKey != null);

        return result;
    }

    /**
     * Sets INVITED_AT on the item keyed by the account id and friend id to the current epoch
     * milliseconds via updateMultipleAttributes, leaving its other attributes unchanged. The
     * update runs with Token.backGroundAccessToke() rather than the token passed in. This
     * timestamp is what the 24-hour filter in findAllFriendsForSocialNetworkSortedByName compares
     * against.
     */
    public static void inviteFriend(String ownDnaId, String friendId, Token token) {
        logger.debug("inviteFriend : friendId : " + friendId);

        String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);

        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put("ID", new AttributeValue().withS(ownDnaId));
        key.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withS(friendId));

        Date date = new Date();
        long invitedAt = date.getTime();

        Map<String, AttributeValue> attributeValueMap  = new HashMap<String, AttributeValue>();
        attributeValueMap.put(INVITED_AT_ATTR_NAME, new AttributeValue().withN(Long.toString(invitedAt)));

        DynamoCommon.updateMultipleAttributes(finalTableName, key, attributeValueMap, Token.backGroundAccessToke());
    }

    /**
     * Reads the whole table in scan pages of 50, across all accounts, following
     * SCAN_LAST_EVALUATED_KEY until it comes back empty.
     */
    @Deprecated
    public static List<SocialFriendsEntity> fetchThemAll(Token token) {
        logger.debug("fetchThemAll");

        String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);

        List<SocialFriendsEntity> socialFriends = new ArrayList<SocialFriendsEntity>();

        Map<String, List<Map<String, AttributeValue>>> map;

        int howMuch = 50;

        Map<String, AttributeValue> lastEvaluatedKey = null;

        do {

            // The projection lists the stored attributes but not NAME_LC or NETWORK_NAME_LC;
            // fromAttributeMap does not need them because the constructor rebuilds both.
            map = DynamoCommon.scanTable(finalTableName, Lists.newArrayList(
                            "ID", RANGE_KEY_ATTR_NAME,
                            LOCAL_SECONDARY_INDEX_ATTR_NAME, GENDER_ATTR_NAME,
                            LOCALE_ATTR_NAME, EMAIL_ATTR_NAME,
                            PICTURE_ATTR_NAME, NETWORK_ATTR_NAME, INVITED_AT_ATTR_NAME),
                    howMuch,  lastEvaluatedKey, token);

            List<Map<String, AttributeValue>> itemList = map.get("SCAN_RESULT_KEY");

            if (map.get("SCAN_LAST_EVALUATED_KEY").isEmpty()) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = map.get("SCAN_LAST_EVALUATED_KEY").get(0);
            }

            for (Map<String, AttributeValue> eachItem : itemList) {
                socialFriends.add(fromAttributeMap(eachItem));
            }
        } while (lastEvaluatedKey != null);

        return socialFriends;
    }

    /**
     * Deletes the items by their "ID" and FRIEND_ID keys in batches of at most 24, using the same
     * counting as saveList: 30 items give calls with 24 and 6 keys, and an empty list makes no
     * call.
     */
    public static void deleteItems(List<SocialFriendsEntity> itemList, Token token) {
        logger.debug("deleteItems");

        String finalTableName = Dynamo.getFinalTableName(SocialFriendsEntity.class);

        List<Map<String, AttributeValue>> keys = new ArrayList<Map<String, AttributeValue>>();

        int counter = 0;
        final int BATCH_DELETE_MAX = 24;

        for (SocialFriendsEntity eachItem : itemList) {
            Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
            key.put("ID", new AttributeValue().withS(eachItem.getDnaId()));
            key.put(RANGE_KEY_ATTR_NAME, new AttributeValue().withS(eachItem.getFriendId()));

            keys.add(key);

            counter++;

            // A new key list is built after each call instead of clearing the old one, so the list
            // passed to batchDelete is not changed afterwards.
            if (counter >= BATCH_DELETE_MAX) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                keys =  new ArrayList<Map<String, AttributeValue>>();
            }
        }

        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    /**
     * Lists every stored field including email and picture URL, but not the two derived
     * lower-cased fields.
     */
    @Override
    public String toString() {
        return "SocialFriendsEntity{" +
                "dnaId='" + dnaId + '\'' +
                ", friendId='" + friendId + '\'' +
                ", name='" + name + '\'' +
                ", gender='" + gender + '\'' +
                ", locale='" + locale + '\'' +
                ", email='" + email + '\'' +
                ", pictureUrl='" + pictureUrl + '\'' +
                ", network='" + network + '\'' +
                ", invitedAt=" + invitedAt +
                '}';
    }
}

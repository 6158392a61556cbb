/*
 * Converts a per-application account profile to and from DynamoDB attribute maps and wraps the
 * table reads, writes, updates and deletes for it. toAttributeMap and fromAttributeMap form the
 * stored format: plain strings as S, scores as N, flags and timestamps as strings, and level-one
 * ids as a string set. Each static operation addresses items by the pair ID plus APPLICATION and
 * sends only the affected attributes through DynamoCommon. The single-item updates rebuild an
 * entity from the map DynamoCommon returns, or return null when it returns null. No method changes
 * an instance after construction, so a change is seen by reading the returned entity.
 */
package db.model;

import com.amazonaws.services.dynamodbv2.model.AttributeAction;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import constants.SocialNetworks;

import db.annotation.DynamoEntity;
import db.dynamo.manage.Dynamo;
import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Items are keyed by ID plus the APPLICATION range key, so one account id can hold a separate
 * profile for each application; every key map below is built from that pair.
 */
@DynamoEntity(tableName = "dna.account", rangeKeyName = "APPLICATION")
public class DnaUserProfileEntity {

    public static final String AMOUNT_OF_ALL_DNA_ACCOUNTS_COUNTER_NAME = "created-dna-accounts";

    private static final Logger logger = LoggerFactory.getLogger(DnaUserProfileEntity.class);

    public static final String NAME_ATTR_NAME = "NAME";
    public static final String GENDER_ATTR_NAME = "GENDER";
    public static final String LOCALE_ATTR_NAME = "LOCALE";
    public static final String EMAIL_ATTR_NAME = "EMAIL";
    public static final String PICTURE_ATTR_NAME = "PICTURE";
    public static final String SCORES_ATTR_NAME = "SCORES";

    public static final String FB_ACCOUNT_ID_ATTR_NAME = "FB_ID";
    public static final String TIME_WHEN_FB_WAS_ATTACHED_ATTR_NAME = "FB_ATTACHED";
    public static final String FB_ACTIVE_ATTR_NAME = "IS_FB_ACTIVE";

    public static final String VK_ACCOUNT_ID_ATTR_NAME = "VK_ID";
    public static final String TIME_WHEN_VK_WAS_ATTACHED_ATTR_NAME = "VK_ATTACHED";
    public static final String VK_ACTIVE_ATTR_NAME = "IS_VK_ACTIVE";

    public static final String TIME_WHEN_ACCOUNT_WAS_CREATED_ATTR_NAME = "CREATED_AT";
    public static final String LEVEL1_IDS_ATTR_NAME = "LEVEL1_IDS";
    public static final String MAIN_SOCIAL_NETWORK_NAME = "MAIN_NETWORK";

    private String accountId;
    private String name;
    private String gender;
    private String locale;
    private String email;
    private String pictureUrl;
    private Long scores;

    private String fbAccountId;
    private LocalDateTime timeWhenFbWasAttached;
    /**
     * A null flag means the attribute was absent from the record; isFbActive() and isVkActive()
     * read it as false, but toString() prints the raw null.
     */
    private Boolean fbActive;

    private String vkAccountId;
    private LocalDateTime timeWhenVkWasAttached;
    private Boolean vkActive;

    private LocalDateTime timeWhenAccountWasCreated;
    /**
     * Held as an ImmutableSet copied in the constructor, so after construction it is never null
     * and callers cannot change it through getLevel1ids().
     */
    private ImmutableSet<String> level1ids;
    private SocialNetworks mainSocialNetwork;

    /**
     * The range-key half of the item key; the update and fetch methods take it from the token
     * instead of from this field.
     */
    private String application;

    public DnaUserProfileEntity(String accountId, String name, String gender, String locale, String email, String pictureUrl, Long scores, String fbAccountId, LocalDateTime timeWhenFbWasAttached, Boolean fbActive, String vkAccountId, LocalDateTime timeWhenVkWasAttached, Boolean vkActive, LocalDateTime timeWhenAccountWasCreated, Set<String> level1ids, SocialNetworks mainNetwork, String application) {
        this.accountId = accountId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.scores = scores;
        this.fbAccountId = fbAccountId;
        this.timeWhenFbWasAttached = timeWhenFbWasAttached;
        this.fbActive = fbActive;
        this.vkAccountId = vkAccountId;
        this.timeWhenVkWasAttached = timeWhenVkWasAttached;
        this.vkActive = vkActive;
        this.timeWhenAccountWasCreated = timeWhenAccountWasCreated;
        // ImmutableSet.copyOf throws NullPointerException on a null set or a null element;
        // fromAttributeMap always passes a set, using an empty one when the attribute is absent.
        this.level1ids = ImmutableSet.copyOf(level1ids);
        mainSocialNetwork = mainNetwork;
        this.application = application;
    }

    /**
     * Passes every field to the constructor as is; sharing the immutable id set and the immutable
     * Joda timestamps gives a copy whose state cannot drift from the source.
     */
    public static DnaUserProfileEntity createCopy(DnaUserProfileEntity dnaUserProfileEntity) {
        return new DnaUserProfileEntity(dnaUserProfileEntity.accountId, dnaUserProfileEntity.name, dnaUserProfileEntity.gender,
                dnaUserProfileEntity.locale, dnaUserProfileEntity.email, dnaUserProfileEntity.pictureUrl,
                dnaUserProfileEntity.scores, dnaUserProfileEntity.fbAccountId, dnaUserProfileEntity.timeWhenFbWasAttached, dnaUserProfileEntity.fbActive,
                dnaUserProfileEntity.vkAccountId, dnaUserProfileEntity.timeWhenVkWasAttached, dnaUserProfileEntity.vkActive, dnaUserProfileEntity.timeWhenAccountWasCreated,
                dnaUserProfileEntity.level1ids, dnaUserProfileEntity.mainSocialNetwork, dnaUserProfileEntity.application);
    }

    public String getAccountId() {
        return accountId;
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

    public Long getScores() {
        return scores;
    }

    public String getFbAccountId() {
        return fbAccountId;
    }

    public String getVkAccountId() {
        return vkAccountId;
    }

    public Set<String> getLevel1ids() {
        return level1ids;
    }

    public LocalDateTime getTimeWhenFbWasAttached() {
        return timeWhenFbWasAttached;
    }

    public LocalDateTime getTimeWhenVkWasAttached() {
        return timeWhenVkWasAttached;
    }

    public String getApplication() {
        return application;
    }

    /**
     * Maps an absent flag to false so that callers can test the result without unboxing null.
     */
    public Boolean isFbActive() {
        if (fbActive == null) {
            return Boolean.FALSE;
        }

        return fbActive;
    }

    public Boolean isVkActive() {
        if (vkActive == null) {
            return Boolean.FALSE;
        }

        return vkActive;
    }

    public LocalDateTime getTimeWhenAccountWasCreated() {
        return timeWhenAccountWasCreated;
    }

    public SocialNetworks getMainSocialNetwork() {
        return mainSocialNetwork;
    }

    /**
     * A network counts only when it has both an id and a true flag, for example FB id "x" with
     * IS_FB_ACTIVE "true" and no VK id gives {"Facebook"}; a network that was never attached is in
     * neither this set nor the inactive one.
     */
    public Set<String> getActiveNetworks() {
        logger.info("getActiveNetworks");
        Set<String> activeNetworks = new HashSet<String>();
        // isFbActive() reads a missing IS_FB_ACTIVE as false, so a record with an FB id but no
        // flag counts as inactive.
        if (fbAccountId != null && isFbActive()) {
            activeNetworks.add(SocialNetworks.Facebook.name());
        }

        // The same holds for VK: a VK id without IS_VK_ACTIVE counts as inactive.
        if (vkAccountId != null && isVkActive()) {
            activeNetworks.add(SocialNetworks.Vkontakte.name());
        }

        return activeNetworks;
    }

    /**
     * Together with getActiveNetworks this splits the attached networks: each network with an id
     * lands in exactly one of the two sets, chosen by its flag.
     */
    public Set<String> getInactiveNetworks() {
        logger.info("getActiveNetworks");
        Set<String> inActiveNetworks = new HashSet<String>();
        // An attached network without its flag lands here, as inactive.
        if (fbAccountId != null && !isFbActive()) {
            inActiveNetworks.add(SocialNetworks.Facebook.name());
        }

        if (vkAccountId != null && !isVkActive()) {
            inActiveNetworks.add(SocialNetworks.Vkontakte.name());
        }

        return inActiveNetworks;
    }

    public Map<String, AttributeValue> toAttributeMap() {
        Map<String, AttributeValue> map = new HashMap<String, AttributeValue>();
        // The two key attributes are written with no null or empty check, unlike the optional
        // fields below.
        map.put("ID", new AttributeValue().withS(accountId));
        map.put("APPLICATION", new AttributeValue().withS(application));
        // Null and empty strings are both omitted, so either one comes back from fromAttributeMap
        // as null.
        if (name != null && !name.isEmpty()) {
            map.put(NAME_ATTR_NAME, new AttributeValue().withS(name));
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
        if (scores != null) {
            // Stored as a number attribute holding the decimal string, which fromAttributeMap
            // reads back with Long.valueOf.
            map.put(SCORES_ATTR_NAME, new AttributeValue().withN(scores.toString()));
        }

        if (fbAccountId != null && !fbAccountId.isEmpty()) {
            map.put(FB_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(fbAccountId));
            // When an FB id is present, the attach time must also be non-null, or toString() throws
            // here; attachFbAccount always writes it with the id. A missing active flag is written
            // as false, as isFbActive() reads it.
            map.put(TIME_WHEN_FB_WAS_ATTACHED_ATTR_NAME, new AttributeValue().withS(timeWhenFbWasAttached.toString()));
            map.put(FB_ACTIVE_ATTR_NAME, new AttributeValue().withS(isFbActive().toString()));
        }

        if (vkAccountId != null && !vkAccountId.isEmpty()) {
            map.put(VK_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(vkAccountId));
            // The VK trio follows the same rule: a VK id without its attach time makes
            // serialization throw, and a missing flag is written as false.
            map.put(TIME_WHEN_VK_WAS_ATTACHED_ATTR_NAME, new AttributeValue().withS(timeWhenVkWasAttached.toString()));
            map.put(VK_ACTIVE_ATTR_NAME, new AttributeValue().withS(isVkActive().toString()));
        }

        if (timeWhenAccountWasCreated != null) {
            // Joda's ISO text form, which LocalDateTime.parse in fromAttributeMap turns back into
            // the same value.
            map.put(TIME_WHEN_ACCOUNT_WAS_CREATED_ATTR_NAME, new AttributeValue().withS(timeWhenAccountWasCreated.toString()));
        }

        // An empty set is omitted because DynamoDB does not store empty sets; fromAttributeMap
        // turns the missing attribute back into an empty set, so the value survives a round trip.
        if (level1ids != null && !level1ids.isEmpty()) {
            map.put(LEVEL1_IDS_ATTR_NAME, new AttributeValue().withSS(level1ids));
        }

        if (mainSocialNetwork != null) {
            // Stored by enum constant name and restored with SocialNetworks.valueOf.
            map.put(MAIN_SOCIAL_NETWORK_NAME, new AttributeValue().withS(mainSocialNetwork.name()));
        }

        return map;
    }

    public static DnaUserProfileEntity fromAttributeMap(Map<String, AttributeValue> map) {
        // ID and APPLICATION are required: if either is missing, get returns null and getS()
        // throws NullPointerException.
        String accountId = map.get("ID").getS();
        String application = map.get("APPLICATION").getS();
        String name = map.get(NAME_ATTR_NAME) != null ? map.get(NAME_ATTR_NAME).getS() : null;
        String gender = map.get(GENDER_ATTR_NAME) != null ? map.get(GENDER_ATTR_NAME).getS() : null;
        String locale = map.get(LOCALE_ATTR_NAME) != null ? map.get(LOCALE_ATTR_NAME).getS() : null;
        String email = map.get(EMAIL_ATTR_NAME) != null ? map.get(EMAIL_ATTR_NAME).getS() : null;
        String picture = map.get(PICTURE_ATTR_NAME) != null ? map.get(PICTURE_ATTR_NAME).getS() : null;
        // Long.valueOf rejects a fractional number such as "1.5" with NumberFormatException.
        Long scores = map.get(SCORES_ATTR_NAME) != null ? Long.valueOf(map.get(SCORES_ATTR_NAME).getN()) : null;

        String fbAccountId = map.get(FB_ACCOUNT_ID_ATTR_NAME) != null ? map.get(FB_ACCOUNT_ID_ATTR_NAME).getS() : null;
        LocalDateTime timeWhenFbWasAttached = map.get(TIME_WHEN_FB_WAS_ATTACHED_ATTR_NAME) != null ? LocalDateTime.parse(map.get(TIME_WHEN_FB_WAS_ATTACHED_ATTR_NAME).getS()) : null;
        // Boolean.valueOf gives true only for "true" in any letter case and false for any other
        // text; an absent attribute stays null.
        Boolean fbActive = map.get(FB_ACTIVE_ATTR_NAME) != null ? Boolean.valueOf(map.get(FB_ACTIVE_ATTR_NAME).getS()) : null;

        String vkAccountId = map.get(VK_ACCOUNT_ID_ATTR_NAME) != null ? map.get(VK_ACCOUNT_ID_ATTR_NAME).getS() : null;
        LocalDateTime timeWhenVkWasAttached = map.get(TIME_WHEN_VK_WAS_ATTACHED_ATTR_NAME) != null ? LocalDateTime.parse(map.get(TIME_WHEN_VK_WAS_ATTACHED_ATTR_NAME).getS()) : null;
        Boolean vkActive = map.get(VK_ACTIVE_ATTR_NAME) != null ? Boolean.valueOf(map.get(VK_ACTIVE_ATTR_NAME).getS()) : null;

        LocalDateTime timeWhenAccountWasCreated = map.get(TIME_WHEN_ACCOUNT_WAS_CREATED_ATTR_NAME) != null ? LocalDateTime.parse(map.get(TIME_WHEN_ACCOUNT_WAS_CREATED_ATTR_NAME).getS()) : null;

        // A missing set becomes an empty list, so the constructor's copy always receives a
        // non-null set.
        List<String> level1ids = map.get(LEVEL1_IDS_ATTR_NAME) != null ? map.get(LEVEL1_IDS_ATTR_NAME).getSS() : new ArrayList<String>();
        Set<String> level1IdsSet = new HashSet<String>(level1ids);


        // An unknown stored name makes valueOf throw IllegalArgumentException, which aborts the
        // whole conversion.
        SocialNetworks mainNetwork = map.get(MAIN_SOCIAL_NETWORK_NAME) != null ? SocialNetworks.valueOf(map.get(MAIN_SOCIAL_NETWORK_NAME).getS()) : null;

        return new DnaUserProfileEntity(accountId, name, gender, locale, email, picture, scores,
                fbAccountId, timeWhenFbWasAttached, fbActive,
                vkAccountId, timeWhenVkWasAttached, vkActive,
                timeWhenAccountWasCreated, level1IdsSet, mainNetwork, application);
    }

    /**
     * Writes the entity's full attribute map under the table name resolved from this class and
     * returns the same instance it was given, not a re-read of the stored item.
     */
    public static DnaUserProfileEntity create(DnaUserProfileEntity dnaUserProfileEntity, Token token) {
        logger.debug("create");

        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
        Map<String, AttributeValue> attributeValueMap = dnaUserProfileEntity.toAttributeMap();
        DynamoCommon.putItem(finalTableName, attributeValueMap, token);

        return dnaUserProfileEntity;
    }

    /**
     * Sets only the network's active flag to false and leaves its id and attach time in place, so
     * the network moves from the active to the inactive set. A null network throws
     * NullPointerException at the log call.
     */
    public static DnaUserProfileEntity deactivateSocialNetwork(String dnaAccountId, SocialNetworks network, Token token) {
        logger.debug("deactivateSocialNetwork : " + network.name());
        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);

        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

        Map<String, AttributeValue> newAttributes = new HashMap<String, AttributeValue>();
        // Any network other than these two throws before the store is called, so nothing is
        // written.
        if (network == SocialNetworks.Facebook) {
            newAttributes.put(FB_ACTIVE_ATTR_NAME, new AttributeValue().withS(Boolean.FALSE.toString()));
        }
        else if (network == SocialNetworks.Vkontakte) {
            newAttributes.put(VK_ACTIVE_ATTR_NAME, new AttributeValue().withS(Boolean.FALSE.toString()));
        }
        else {
            throw new IllegalArgumentException("There is no such network : " + network.name());
        }

        // A null from the update makes the method return null; otherwise the returned map is
        // converted, which throws if that map lacks ID or APPLICATION.
        Map<String, AttributeValue> dnaProfile = DynamoCommon.updateMultipleAttributes(finalTableName, key, newAttributes, token);
        if (dnaProfile == null) {
            return null;
        }

        return fromAttributeMap(dnaProfile);
    }

    /**
     * Writes only the flag, not an id; activating a network with no stored id sets the flag, but
     * getActiveNetworks still leaves that network out because its id is null.
     */
    public static DnaUserProfileEntity activateSocialNetwork(String dnaAccountId, SocialNetworks network, Token token) {
        logger.debug("activateSocialNetwork : " + network.name());
        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);

        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

        Map<String, AttributeValue> newAttributes = new HashMap<String, AttributeValue>();
        if (network == SocialNetworks.Facebook) {
            newAttributes.put(FB_ACTIVE_ATTR_NAME, new AttributeValue().withS(Boolean.TRUE.toString()));
        }
        else if (network == SocialNetworks.Vkontakte) {
            newAttributes.put(VK_ACTIVE_ATTR_NAME, new AttributeValue().withS(Boolean.TRUE.toString()));
        }
        else {
            throw new IllegalArgumentException("There is no such network : " + network.name());
        }

        Map<String, AttributeValue> dnaProfile = DynamoCommon.updateMultipleAttributes(finalTableName, key, newAttributes, token);
        if (dnaProfile == null) {
            return null;
        }

        return fromAttributeMap(dnaProfile);
    }

    /**
     * Looks up the single item for this id under the token's application; a null from fetchItem is
     * passed on as null.
     */
    public static DnaUserProfileEntity fetchById(String dnaId, Token token) {
        logger.debug("fetchById");

        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put("ID", new AttributeValue().withS(dnaId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));
        Map<String, AttributeValue> attributeValueMap = DynamoCommon.fetchItem(finalTableName, key, token);

        if (attributeValueMap == null) {
            return null;
        }

        return fromAttributeMap(attributeValueMap);
    }

    /**
     * Builds one key per id under the token's application and fetches them in batches, collecting
     * every returned item into one list keyed by table name. An empty id list makes no store call
     * and returns an empty list.
     */
    public static List<DnaUserProfileEntity> fetchByIdList(List<String> dnaIdList, Token token) {
        logger.debug("fetchByIdList");

        List<DnaUserProfileEntity> result = new ArrayList<DnaUserProfileEntity>();


        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);

        Map<String, List<Map<String, AttributeValue>>> keyMap = new HashMap<String, List<Map<String, AttributeValue>>>();
        List<Map<String, AttributeValue>> keys = new ArrayList<Map<String, AttributeValue>>();
        keyMap.put(finalTableName, keys);

        Map<String, List<Map<String, AttributeValue>>> finalResponse = new HashMap<String, List<Map<String, AttributeValue>>>();
        int itemCounter = 0;

        // keys is the list held inside keyMap, so adding to it also fills the pending request;
        // after each batch both are replaced together to keep that link.
        for (String eachId: dnaIdList) {
            Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
            key.put("ID", new AttributeValue().withS(eachId));
            key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));
            keys.add(key);
            itemCounter++;

            // keys are sent to batchGet in chunks of 24
            if (itemCounter >= 24) {
                itemCounter = 0;
                Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);
                keyMap = new HashMap<String, List<Map<String, AttributeValue>>>();
                keys = new ArrayList<Map<String, AttributeValue>>();
                keyMap.put(finalTableName, keys);

                // The collecting list is created on the first batch that comes back and reused by
                // later batches.
                List<Map<String, AttributeValue>> existingItems = finalResponse.get(finalTableName);
                if (existingItems == null) {
                    existingItems = new ArrayList<Map<String, AttributeValue>>();
                    finalResponse.put(finalTableName, existingItems);
                }

                existingItems.addAll(response.get(finalTableName));
            }
        }

        // Sends the leftover keys when the id count is not a multiple of 24; at an exact multiple
        // the loop has already sent everything.
        if (itemCounter > 0) {
            Map<String, List<Map<String, AttributeValue>>> response = DynamoCommon.batchGet(keyMap, token);
            keyMap = new HashMap<String, List<Map<String, AttributeValue>>>();
            keys = new ArrayList<Map<String, AttributeValue>>();
            keyMap.put(finalTableName, keys);

            List<Map<String, AttributeValue>> existingItems = finalResponse.get(finalTableName);
            if (existingItems == null) {
                existingItems = new ArrayList<Map<String, AttributeValue>>();
                finalResponse.put(finalTableName, existingItems);
            }

            existingItems.addAll(response.get(finalTableName));
        }

        // Items come back in whatever order the batch calls return them; ids with no item simply
        // have no entry in the result.
        List<Map<String, AttributeValue>> items = finalResponse.get(finalTableName);
        if (items == null || items.isEmpty()) {
            return result;
        }

        for (Map<String, AttributeValue> eachItem: items) {
            result.add(fromAttributeMap(eachItem));
        }

        return result;
    }

    /**
     * Overwrites SCORES with the given value rather than adding to it; a null scores throws
     * NullPointerException before any store call.
     */
    public static DnaUserProfileEntity updateInfluence(String dnaAccountId, Long scores, Token token) {
        logger.debug("updateInfluence");
        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);

        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

        Map<String, AttributeValue> newAttributes = new HashMap<String, AttributeValue>();
        newAttributes.put(SCORES_ATTR_NAME, new AttributeValue().withN(scores.toString()));

        Map<String, AttributeValue> dnaProfile = DynamoCommon.updateMultipleAttributes(finalTableName, key, newAttributes, token);
        if (dnaProfile == null) {
            return null;
        }

        return fromAttributeMap(dnaProfile);
    }

    /**
     * Writes the id, attach time and a true flag in one update, so a stored FB id always arrives
     * together with the attach time that toAttributeMap requires.
     */
    public static DnaUserProfileEntity attachFbAccount(String dnaAccountId, String fbAccountId, LocalDateTime timeWhenFbWasAttached, Token token) {
        logger.debug("attachFbAccount");

        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);

        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

        Map<String, AttributeValue> newAttributes = new HashMap<String, AttributeValue>();
        newAttributes.put(FB_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(fbAccountId));
        // A null attach time throws NullPointerException here, before anything is sent.
        newAttributes.put(TIME_WHEN_FB_WAS_ATTACHED_ATTR_NAME, new AttributeValue().withS(timeWhenFbWasAttached.toString()));
        newAttributes.put(FB_ACTIVE_ATTR_NAME, new AttributeValue().withS(Boolean.TRUE.toString()));


        Map<String, AttributeValue> dnaProfile = DynamoCommon.updateMultipleAttributes(finalTableName, key, newAttributes, token);
        if (dnaProfile == null) {
            return null;
        }

        return fromAttributeMap(dnaProfile);
    }

    /**
     * Mirrors attachFbAccount for VK, writing id, time and a true flag together in one update.
     */
    public static DnaUserProfileEntity attachVkAccount(String dnaAccountId, String vkAccountId, LocalDateTime timeWhenVkWasAttached, Token token) {
        logger.debug("attachVkAccount");

        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);

        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

        Map<String, AttributeValue> newAttributes = new HashMap<String, AttributeValue>();
        newAttributes.put(VK_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(vkAccountId));
        newAttributes.put(TIME_WHEN_VK_WAS_ATTACHED_ATTR_NAME, new AttributeValue().withS(timeWhenVkWasAttached.toString()));
        newAttributes.put(VK_ACTIVE_ATTR_NAME, new AttributeValue().withS(Boolean.TRUE.toString()));


        Map<String, AttributeValue> dnaProfile = DynamoCommon.updateMultipleAttributes(finalTableName, key, newAttributes, token);
        if (dnaProfile == null) {
            return null;
        }

        return fromAttributeMap(dnaProfile);
    }

    /**
     * Adds one id to the stored LEVEL1_IDS string set using the ADD action instead of replacing
     * the set, so ids already present stay.
     */
    public static DnaUserProfileEntity attachLevel1Account(String dnaAccountId, String level1accountId, Token token) {
        logger.debug("attachLevel1Account");

        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);

        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

        Map<String, AttributeValue> newAttributes = new HashMap<String, AttributeValue>();
        // A one-element string set holding only the id being attached.
        newAttributes.put(LEVEL1_IDS_ATTR_NAME, new AttributeValue().withSS(level1accountId));

        Map<String, AttributeValue> dnaProfile = DynamoCommon.updateSetAttributes(finalTableName, key, newAttributes, AttributeAction.ADD, token);
        if (dnaProfile == null) {
            return null;
        }

        return fromAttributeMap(dnaProfile);
    }

    /**
     * Removes one id from the LEVEL1_IDS set using the DELETE action, leaving the other ids in
     * place.
     */
    public static DnaUserProfileEntity dettachLevel1Account(String dnaAccountId, String level1accountId, Token token) {
        logger.debug("dettachLevel1Account");

        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);

        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

        Map<String, AttributeValue> newAttributes = new HashMap<String, AttributeValue>();
        newAttributes.put(LEVEL1_IDS_ATTR_NAME, new AttributeValue().withSS(level1accountId));

        Map<String, AttributeValue> dnaProfile = DynamoCommon.updateSetAttributes(finalTableName, key, newAttributes, AttributeAction.DELETE, token);
        if (dnaProfile == null) {
            return null;
        }

        return fromAttributeMap(dnaProfile);
    }

    /**
     * Updates only the profile fields given a value; NAME, GENDER, LOCALE, EMAIL, PICTURE and
     * MAIN_NETWORK are each written only when supplied.
     */
    public static DnaUserProfileEntity updateProfileUserInfo(String dnaAccountId, String name, String gender, String locale, String email, String pictureUrl, SocialNetworks mainSocialNetwork, Token token) {
        logger.debug("updateProfileUserInfo");

        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);

        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put("ID", new AttributeValue().withS(dnaAccountId));
        key.put("APPLICATION", new AttributeValue().withS(token.getSourceApplication()));

        Map<String, AttributeValue> newAttributes = new HashMap<String, AttributeValue>();
        // Null and empty arguments are skipped, so this method cannot clear a stored field;
        // passing "" leaves the old value unchanged.
        if (name != null && !name.isEmpty()) {
            newAttributes.put(NAME_ATTR_NAME, new AttributeValue().withS(name));
        }
        if (gender != null && !gender.isEmpty()) {
            newAttributes.put(GENDER_ATTR_NAME, new AttributeValue().withS(gender));
        }
        if (locale != null && !locale.isEmpty()) {
            newAttributes.put(LOCALE_ATTR_NAME, new AttributeValue().withS(locale));
        }
        if (email != null && !email.isEmpty()) {
            newAttributes.put(EMAIL_ATTR_NAME, new AttributeValue().withS(email));
        }
        if (pictureUrl != null && !pictureUrl.isEmpty()) {
            newAttributes.put(PICTURE_ATTR_NAME, new AttributeValue().withS(pictureUrl));
        }
        if (mainSocialNetwork != null) {
            newAttributes.put(MAIN_SOCIAL_NETWORK_NAME, new AttributeValue().withS(mainSocialNetwork.name()));
        }

        Map<String, AttributeValue> dnaProfile = DynamoCommon.updateMultipleAttributes(finalTableName, key, newAttributes, token);
        if (dnaProfile == null) {
            return null;
        }

        return fromAttributeMap(dnaProfile);
    }

    /**
     * Deletes the items for the given entities in batches of up to 24 keys. An empty list makes no
     * store call.
     */
    public static void deleteItems(List<DnaUserProfileEntity> itemList, Token token) {
        logger.debug("deleteItems");
        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);

        List<Map<String, AttributeValue>> keys = new ArrayList<Map<String, AttributeValue>>();
        int counter = 0;
        for (DnaUserProfileEntity eachItem: itemList) {
            Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
            key.put("ID", new AttributeValue().withS(eachItem.getAccountId()));
            // The range key comes from each entity's own application, not from the token, so this
            // can delete profiles that belong to other applications.
            key.put("APPLICATION", new AttributeValue().withS(eachItem.getApplication()));
            keys.add(key);

            counter += 1;
            // For example, 30 entities give one batch of 24 here and one of 6 after the loop;
            // exactly 24 gives a single batch and no trailing call.
            if (counter >= 24) {
                DynamoCommon.batchDelete(finalTableName, keys, token);
                counter = 0;
                keys = new ArrayList<Map<String, AttributeValue>>();
            }
        }

        // Sends the remaining keys that did not fill a full batch.
        if (counter > 0) {
            DynamoCommon.batchDelete(finalTableName, keys, token);
        }
    }

    /**
     * Reads the whole table by repeated scans, converting every item in every page into an entity
     * held in memory.
     */
    @Deprecated
    public static List<DnaUserProfileEntity> fetchThemAll(Token token) {
        logger.debug("fetchThemAll");

        String finalTableName = Dynamo.getFinalTableName(DnaUserProfileEntity.class);
        List<DnaUserProfileEntity> dnaUserProfileEntities = new ArrayList<DnaUserProfileEntity>();

        // The page size passed to each scan; the loop goes on until no continuation key comes
        // back.
        int howMuch = 50;

        Map<String, AttributeValue> lastEvaluatedKey = null;

        do {
            // The projection must include ID and APPLICATION, since fromAttributeMap throws
            // without them; an attribute left out here would come back null or empty.
            Map<String, List<Map<String, AttributeValue>>> map = DynamoCommon.scanTable(finalTableName, Lists.newArrayList("ID",
                            NAME_ATTR_NAME,
                            GENDER_ATTR_NAME,
                            LOCALE_ATTR_NAME,
                            EMAIL_ATTR_NAME,
                            PICTURE_ATTR_NAME,
                            SCORES_ATTR_NAME,
                            FB_ACCOUNT_ID_ATTR_NAME,
                            TIME_WHEN_FB_WAS_ATTACHED_ATTR_NAME, FB_ACTIVE_ATTR_NAME,
                            VK_ACCOUNT_ID_ATTR_NAME,
                            TIME_WHEN_VK_WAS_ATTACHED_ATTR_NAME, VK_ACTIVE_ATTR_NAME,
                            TIME_WHEN_ACCOUNT_WAS_CREATED_ATTR_NAME,
                            LEVEL1_IDS_ATTR_NAME,
                            MAIN_SOCIAL_NETWORK_NAME,
                            "APPLICATION"
                    ), howMuch, lastEvaluatedKey, token);

            List<Map<String, AttributeValue>> itemList = map.get("SCAN_RESULT_KEY");
            // An empty continuation list means the last page was read; otherwise its first entry
            // is where the next scan starts.
            if (!map.get("SCAN_LAST_EVALUATED_KEY").isEmpty()) {
                lastEvaluatedKey = map.get("SCAN_LAST_EVALUATED_KEY").get(0);
            }
            else {
                lastEvaluatedKey = null;
            }

            for (Map<String, AttributeValue> eachItem: itemList) {
                dnaUserProfileEntities.add(fromAttributeMap(eachItem));
            }
        }
        while (lastEvaluatedKey != null);


        return dnaUserProfileEntities;
    }

    @Override
    public String toString() {
        return "DnaUserProfileEntity{" +
                "accountId='" + accountId + '\'' +
                ", name='" + name + '\'' +
                ", gender='" + gender + '\'' +
                ", locale='" + locale + '\'' +
                ", email='" + email + '\'' +
                ", pictureUrl='" + pictureUrl + '\'' +
                ", scores=" + scores +
                ", fbAccountId='" + fbAccountId + '\'' +
                ", timeWhenFbWasAttached=" + timeWhenFbWasAttached +
                ", fbActive=" + fbActive +
                ", vkAccountId='" + vkAccountId + '\'' +
                ", timeWhenVkWasAttached=" + timeWhenVkWasAttached +
                ", vkActive=" + vkActive +
                ", timeWhenAccountWasCreated=" + timeWhenAccountWasCreated +
                ", level1ids=" + level1ids +
                ", mainSocialNetwork=" + mainSocialNetwork +
                ", application='" + application + '\'' +
                '}';
    }
}

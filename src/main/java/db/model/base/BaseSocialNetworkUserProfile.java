/*
 * Holds one social network user profile for an account and application, and turns it into a
 * DynamoDB item keyed by ID and APPLICATION. Every profile field is a string written only when
 * non-null and non-empty, so an empty string and a missing value give the same item. keyMap and
 * getKey build identical two-entry key maps.
 */
package db.model.base;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.HashMap;
import java.util.Map;

//this is really aws dynamo entity
public class BaseSocialNetworkUserProfile {

    public static final String NAME_ATTR_NAME = "NAME";
    public static final String GENDER_ATTR_NAME = "GENDER";
    public static final String LOCALE_ATTR_NAME = "LOCALE";
    public static final String EMAIL_ATTR_NAME = "EMAIL";
    public static final String PICTURE_ATTR_NAME = "PICTURE";
    /**
     * The profile's DNA ID is stored as "DNA_ID", a different attribute name from the
     * "DNA_ACCOUNT_ID" used in Level1AccountEntity.
     */
    public static final String DNA_ACCOUNT_ID_ATTR_NAME = "DNA_ID";
    /**
     * The birthday is stored exactly as the string given, with no date parsing or format check.
     */
    public static final String BIRTHDAY_DATE_ATTR_NAME = "BDATE";
    public static final String RELATION_ATTR_NAME = "RELATION";

    private String accountId;
    private String name;
    private String gender;
    private String locale;
    private String email;
    /**
     * Stored under the PICTURE attribute.
     */
    private String pictureUrl;
    private String dnaId;
    private String birthdayDate;
    private String relation;

    private String application;

    /**
     * Ten String parameters take their meaning from position only, so swapping two still compiles
     * and stores values under the wrong attributes.
     */
    public BaseSocialNetworkUserProfile(String accountId, String name, String gender,
                                        String locale, String email, String pictureUrl,
                                        String dnaId, String birthdayDate, String relation,
                                        String application) {

        this.accountId = accountId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.dnaId = dnaId;
        this.birthdayDate = birthdayDate;
        this.relation = relation;
        this.application = application;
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

    public String getDnaId() {
        return dnaId;
    }

    public String getBirthdayDate() {
        return birthdayDate;
    }

    public String getRelation() {
        return relation;
    }

    public String getApplication() {
        return application;
    }

    /**
     * Returns the ID and APPLICATION key; it builds the same map as getKey.
     */
    public Map<String, AttributeValue> keyMap(){

        Map<String, AttributeValue> keyMap = new HashMap<>();

        keyMap.put("ID", new AttributeValue().withS(this.accountId));
        keyMap.put("APPLICATION", new AttributeValue().withS(this.application));

        return keyMap;

    }

    /**
     * Key entries are always written, but each profile field is left out when null or empty. For
     * example, name "" gives an item with no NAME attribute.
     */
    public Map<String, AttributeValue> toAttributeMap() {

        Map<String, AttributeValue> map = new HashMap<>();

        map.put("ID", new AttributeValue().withS(this.accountId));
        map.put("APPLICATION", new AttributeValue().withS(this.application));

        if(name != null && !name.isEmpty()){
            map.put(NAME_ATTR_NAME, new AttributeValue().withS(this.name));
        }

        if(gender != null && !gender.isEmpty()){
            map.put(GENDER_ATTR_NAME, new AttributeValue().withS(this.gender));
        }

        if(locale != null && !locale.isEmpty()){
            map.put(LOCALE_ATTR_NAME, new AttributeValue().withS(this.locale));
        }

        if(email != null && !email.isEmpty()){
            map.put(EMAIL_ATTR_NAME, new AttributeValue().withS(this.email));
        }

        if(pictureUrl != null && !pictureUrl.isEmpty()){
            map.put(PICTURE_ATTR_NAME, new AttributeValue().withS(this.pictureUrl));
        }

        if(dnaId != null && !dnaId.isEmpty()){
            map.put(DNA_ACCOUNT_ID_ATTR_NAME, new AttributeValue().withS(this.dnaId));
        }

        if(birthdayDate != null && !birthdayDate.isEmpty()){
            map.put(BIRTHDAY_DATE_ATTR_NAME, new AttributeValue().withS(this.birthdayDate));
        }

        if(relation != null && !relation.isEmpty()){
            map.put(RELATION_ATTR_NAME, new AttributeValue().withS(this.relation));
        }

        return map;
    }

    /**
     * Builds the same map as keyMap, so either one can address the item.
     */
    public Map<String, AttributeValue> getKey(){

        Map<String, AttributeValue> key = new HashMap<>();

        key.put("ID", new AttributeValue().withS(this.accountId));
        key.put("APPLICATION", new AttributeValue().withS(this.application));

        return key;

    }


}

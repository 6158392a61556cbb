/*
 * Holds one account's access token for an application, along with its expiry, refresh and
 * last-update times, and turns it into DynamoDB attribute maps. The ID and APPLICATION pair
 * identifies the item: keyMap and getKey each build just that pair for key-based calls.
 * toAttributeMap builds the full item, adds the token and each time only when present, and writes
 * the times as strings.
 */
package db.model.base;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDateTime;

public class BaseToken {

    /**
     * Attribute names under which toAttributeMap stores the optional fields; ID and APPLICATION
     * are written as literals instead.
     */
    public static final String ACCESS_TOKEN_ATTR_NAME = "ACCESS_TOKEN";
    public static final String TIME_WHEN_TOKEN_WILL_BE_EXPIRED_ATTR_NAME = "EXPIRE_TIME";
    public static final String REFRESH_DATE_ATTR_NAME = "REFRESH_DATE";
    public static final String TIME_WHEN_TOKEN_WAS_UPDATED = "WAS_UPDATED_AT";

    private String accountId;
    private String accessToken;
    private LocalDateTime timeWhenTokenWillBeExpired;
    private LocalDateTime refreshDateTime;
    private LocalDateTime timeWhenTokenWasUpdated;
    private String application;

    public BaseToken(String accountId, String accessToken, LocalDateTime timeWhenTokenWillBeExpired, LocalDateTime refreshDateTime, LocalDateTime timeWhenTokenWasUpdated, String application) {
        this.accountId = accountId;
        this.accessToken = accessToken;
        this.timeWhenTokenWillBeExpired = timeWhenTokenWillBeExpired;
        this.refreshDateTime = refreshDateTime;
        this.timeWhenTokenWasUpdated = timeWhenTokenWasUpdated;
        this.application = application;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public LocalDateTime getTimeWhenTokenWillBeExpired() {
        return timeWhenTokenWillBeExpired;
    }

    public LocalDateTime getRefreshDateTime() {
        return refreshDateTime;
    }

    public LocalDateTime getTimeWhenTokenWasUpdated() {
        return timeWhenTokenWasUpdated;
    }

    public String getApplication() {
        return application;
    }

    /**
     * Builds the same two-entry key as getKey, so either can be used where only the key is needed.
     */
    public Map<String, AttributeValue> keyMap() {
        Map<String, AttributeValue> keyMap = new HashMap<>();
        keyMap.put("ID", new AttributeValue().withS(accountId));
        keyMap.put("APPLICATION", new AttributeValue().withS(application));
        return keyMap;
    }

    public Map<String, AttributeValue> toAttributeMap() {

        Map<String, AttributeValue> map = new HashMap<>();

        map.put("ID", new AttributeValue().withS(accountId));
        map.put("APPLICATION", new AttributeValue().withS(application));

        // A null or empty token leaves the attribute out of the item rather than storing an empty
        // string value.
        if (accessToken != null && !accessToken.isEmpty()) {
            map.put(ACCESS_TOKEN_ATTR_NAME, new AttributeValue().withS(accessToken));
        }

        if (timeWhenTokenWillBeExpired != null) {
            // Joda's toString gives ISO-8601 local date-time text, which LocalDateTime.parse can
            // read back into the same value.
            map.put(TIME_WHEN_TOKEN_WILL_BE_EXPIRED_ATTR_NAME, new AttributeValue().withS(timeWhenTokenWillBeExpired.toString()));
        }

        if (refreshDateTime != null) {
            map.put(REFRESH_DATE_ATTR_NAME, new AttributeValue().withS(refreshDateTime.toString()));
        }

        if (timeWhenTokenWasUpdated != null) {
            map.put(TIME_WHEN_TOKEN_WAS_UPDATED, new AttributeValue().withS(timeWhenTokenWasUpdated.toString()));
        }
        return map;
    }

    public Map<String, AttributeValue> getKey() {
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("ID", new AttributeValue().withS(accountId));
        key.put("APPLICATION", new AttributeValue().withS(application));
        return key;
    }
}

/*
 * Maps an application record to and from DynamoDB attribute maps and reads such records from
 * table.applications. A record is keyed by environment (ID) and application name (APP) and may
 * carry a secret. fetchByEnvAndApp builds the two-part key and rebuilds the fetched item through
 * fromAttributeMap. findAllTableApplicationsForCurrentEnv queries by environment alone and runs
 * every page of items through the same converter.
 */
package db.dynamo.manage.conf;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;

import db.dynamo.manage.DynamoCommon;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableApplications {

    private static final Logger logger = LoggerFactory.getLogger( TableApplications.class );

    /**
     * Every read here uses this name exactly as given, with no further resolution, unlike the
     * model classes that go through Dynamo.getFinalTableName.
     */
    public static final String TABLE_NAME = "table.applications";
    public static final String RANGE_KEY_ATTR_NAME = "APP";
    public static final String SECRET_ATTR_NAME = "SECRET";

    private String env;
    private String application;
    private String secret;

    public TableApplications( String env, String application, String secret ) {
        this.env = env;
        this.application = application;
        this.secret = secret;
    }

    public String getEnv() {
        return env;
    }

    public String getApplication() {
        return application;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * ID and APP are always written, even when they are null. SECRET is left out when it is null
     * or empty, so an empty secret comes back from fromAttributeMap as null.
     */
    public Map<String,AttributeValue> toAttributeMap() {
        Map<String,AttributeValue> map = new HashMap<>();
        map.put( "ID", new AttributeValue().withS( env ));
        map.put( RANGE_KEY_ATTR_NAME, new AttributeValue().withS( application ));
        if( secret != null && !secret.isEmpty() ) {
            map.put( SECRET_ATTR_NAME, new AttributeValue().withS( secret ));
        }
        return map;
    }

    public static TableApplications fromAttributeMap( Map<String,AttributeValue> map ) {

        // ID and APP must both be present, or getS() is called on null and throws a
        // NullPointerException. A missing SECRET just yields null.
        String env = map.get( "ID" ).getS();
        String application = map.get( RANGE_KEY_ATTR_NAME ).getS();
        String secret = map.get( SECRET_ATTR_NAME ) != null ? map.get( SECRET_ATTR_NAME ).getS() : null;

        return new TableApplications( env, application, secret );
    }

    public static TableApplications fetchByEnvAndApp( String env, String appName, Token token ) {
        logger.debug( "fetchByEnvAndApp" );

        String finalTableName = TABLE_NAME;

        Map<String,AttributeValue> key = new HashMap<>();
        key.put( "ID", new AttributeValue().withS( env ));
        key.put( RANGE_KEY_ATTR_NAME, new AttributeValue().withS( appName ));
        Map<String,AttributeValue> item = DynamoCommon.fetchItem( finalTableName, key, token );
        // A null item means there is no record for this env and app pair, and the caller gets null
        // instead of an exception.
        if( item == null ) {
            return null;
        }
        return fromAttributeMap( item );
    }

    public static List<TableApplications> findAllTableApplicationsForCurrentEnv(String env, Token token ) {
        logger.debug( "findAllTablePropertiesForCurrentEnv" );

        String finalTableName = TABLE_NAME;

        Map<String,AttributeValue> lastEvaluatedKey = null;
        List<TableApplications> result = new ArrayList<>();

        // Only the hash key ID is matched, so every application stored under env is returned.
        Condition hashKeyCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS( env ));

        Map<String, Condition> conditionMap = new HashMap<>();
        conditionMap.put( "ID", hashKeyCondition );

        do {
            Map<String,List<Map<String,AttributeValue>>> queryResult = DynamoCommon.query(finalTableName, conditionMap, 50, lastEvaluatedKey, true, token);
            List<Map<String, AttributeValue>> itemsList = queryResult
                    .get("QUERY_RESULT_KEY");
            List<Map<String, AttributeValue>> lastEvaluatedKeyList = queryResult
                    .get("QUERY_LAST_EVALUATED_KEY");

            // DynamoCommon reports the next-page key as a list, and only its first map is used. An
            // empty list ends the loop. Otherwise the key goes into the next call so the query
            // carries on after the last item read.
            if (lastEvaluatedKeyList.isEmpty()) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);
            }

            for (Map<String, AttributeValue> eachItem : itemsList) {
                result.add(fromAttributeMap(eachItem));
            }

            // keep on iterating while there are more pages
        } while( lastEvaluatedKey != null );

        return result;
    }

}

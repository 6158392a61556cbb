/*
 * Holds one environment's settings for a named table: the initial and maximum read and write
 * capacities. It converts them to and from DynamoDB attribute maps stored in tables.properties,
 * keyed by environment (ID) and table name (TABLE). findAllTablePropertiesForCurrentEnv pages
 * through a query on the environment and rebuilds each item with fromAttributeMap. toAttributeMap
 * both serialises and normalises the capacities, so the getters can return different values before
 * and after an object is written.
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

public class TableProperties {

    private static final Logger logger = LoggerFactory.getLogger( TableProperties.class );

    public static final String TABLE_NAME = "tables.properties";
    public static final String RANGE_KEY_ATTR_NAME = "TABLE";
    public static final String INIT_READ_CAPACITY = "INIT_READ_CAP";
    public static final String INIT_WRITE_CAPACITY = "INIT_WRITE_CAP";
    public static final String MAX_READ_CAPACITY = "MAX_READ_CAP";
    public static final String MAX_WRITE_CAPACITY = "MAX_WRITE_CAP";

    private String env;
    private String tableName;
    /**
     * Each capacity is null when its attribute is absent. After toAttributeMap has run, any
     * capacity that is not null is at least 1.
     */
    private Long initialReadCap;
    private Long initialWriteCap;
    private Long maxReadCap;
    private Long maxWriteCap;

    public TableProperties( String env, String tableName, Long initialReadCap, Long initialWriteCap, Long maxReadCap, Long maxWriteCap ) {
        this.env = env;
        this.tableName = tableName;
        this.initialReadCap = initialReadCap;
        this.initialWriteCap = initialWriteCap;
        this.maxReadCap = maxReadCap;
        this.maxWriteCap = maxWriteCap;
    }

    /**
     * Null capacities are left out of the map. Any value that is zero or negative is
     * stored as 1 and also written back to the field, so calling this method changes the object.
     */
    public Map<String,AttributeValue> toAttributeMap() {
        Map<String,AttributeValue> map = new HashMap<>();
        map.put( "ID", new AttributeValue().withS( env ));
        map.put( RANGE_KEY_ATTR_NAME, new AttributeValue().withS( tableName ));
        if( initialReadCap != null ) {
            // Example: 0 or -5 becomes 1 and is written as the number string "1", while 10 is
            // written as "10". The three blocks below apply the same rule.
            initialReadCap = initialReadCap > 0 ? initialReadCap : 1L;
            map.put(INIT_READ_CAPACITY, new AttributeValue().withN( initialReadCap.toString() ));
        }
        if( initialWriteCap != null ) {
            initialWriteCap = initialWriteCap > 0 ? initialWriteCap : 1L;
            map.put(INIT_WRITE_CAPACITY, new AttributeValue().withN( initialWriteCap.toString() ));
        }
        if( maxReadCap != null ) {
            maxReadCap = maxReadCap > 0 ? maxReadCap : 1L;
            map.put(MAX_READ_CAPACITY, new AttributeValue().withN( maxReadCap.toString() ));
        }
        if( maxWriteCap != null ) {
            maxWriteCap = maxWriteCap > 0 ? maxWriteCap : 1L;
            map.put(MAX_WRITE_CAPACITY, new AttributeValue().withN( maxWriteCap.toString() ));
        }
        return map;
    }

    public static TableProperties fromAttributeMap( Map<String,AttributeValue> map ) {

        // ID is required, and a missing one throws a NullPointerException. TABLE and every
        // capacity are optional and come back as null when absent.
        String env = map.get( "ID" ).getS();
        String tableName = map.get( RANGE_KEY_ATTR_NAME ) != null ? map.get( RANGE_KEY_ATTR_NAME ).getS() : null;
        // Numbers arrive as strings. Long.valueOf accepts only whole numbers in long range, so a
        // stored "1.5" throws NumberFormatException. Values read here are not raised to 1; that
        // happens only in toAttributeMap.
        Long initialReadCap = map.get( INIT_READ_CAPACITY ) != null ? Long.valueOf( map.get( INIT_READ_CAPACITY ).getN() ) : null;
        Long initialWriteCap = map.get( INIT_WRITE_CAPACITY ) != null ? Long.valueOf( map.get( INIT_WRITE_CAPACITY ).getN() ) : null;
        Long maxReadCap = map.get( MAX_READ_CAPACITY ) != null ? Long.valueOf( map.get( MAX_READ_CAPACITY ).getN() ) : null;
        Long maxWriteCap = map.get( MAX_WRITE_CAPACITY ) != null ? Long.valueOf( map.get( MAX_WRITE_CAPACITY ).getN() ) : null;

        return new TableProperties( env, tableName, initialReadCap, initialWriteCap, maxReadCap, maxWriteCap );
    }

    public String getEnv() {
        return env;
    }

    public String getTableName() {
        return tableName;
    }

    public Long getInitialReadCap() {
        return initialReadCap;
    }

    public Long getInitialWriteCap() {
        return initialWriteCap;
    }

    public Long getMaxReadCap() {
        return maxReadCap;
    }

    public Long getMaxWriteCap() {
        return maxWriteCap;
    }

    public static List<TableProperties> findAllTablePropertiesForCurrentEnv( String env, Token token ) {
        logger.debug( "findAllTablePropertiesForCurrentEnv" );

        // The name is taken from TABLE_NAME as it stands, with no further resolution.
        String finalTableName = TABLE_NAME;

        Map<String,AttributeValue> lastEvaluatedKey = null;
        List<TableProperties> result = new ArrayList<>();

        // Only the hash key is matched, so the result holds the settings of every table stored
        // under env.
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

            // An empty last-key list means the final page has been read. Otherwise its first map
            // goes into the next query so reading carries on after the last item returned.
            if (lastEvaluatedKeyList.isEmpty()) {
                lastEvaluatedKey = null;
            } else {
                lastEvaluatedKey = lastEvaluatedKeyList.get(0);
            }

            // Items are appended page by page. An env with no rows gives an empty list, not null.
            for (Map<String, AttributeValue> eachItem : itemsList) {
                result.add(fromAttributeMap(eachItem));
            }

            // keep on iterating while there are more pages
        } while( lastEvaluatedKey != null );

        return result;
    }

}

/*
 * Builds the single DynamoDB client the data layer uses and creates the tables it needs. getClient
 * builds the client from system properties on its first call and returns that same instance to
 * every later caller. createTables makes the two configuration tables first, then fetches the
 * TableProperties rows for the current environment. It then turns each class in ENTITY_CLASSES
 * into a create request from its DynamoEntity annotation: a hash key, an optional range key and up
 * to five local secondary indexes. Every request goes through createTable, which leaves existing
 * tables alone and blocks until the table is active. getIndexName supplies the index names that
 * DynamoCommon queries by.
 */
package db.dynamo.manage;

import static db.constants.DynamoConstants.ID_ATTR_NAME;
import static db.constants.DynamoConstants.LOCAL_SECONDARY_INDEX_TYPE_NUMBER;
import static db.constants.DynamoConstants.RANGE_KEY_TYPE_NUMBER;
import static db.constants.DynamoConstants.WITHOUT_LOCAL_SECONDARY_INDEX;
import static db.constants.DynamoConstants.WITHOUT_RANGE_KEY;

import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.LocalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.Projection;
import com.amazonaws.services.dynamodbv2.model.ProjectionType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.util.TableUtils;

import db.annotation.DynamoEntity;
import db.dynamo.manage.conf.TableApplications;
import db.dynamo.manage.conf.TableProperties;
import db.model.CounterEntity;
import db.model.DnaAccountIDBucketEntity;
import db.model.DnaUserProfileEntity;
import db.model.Level1AccountEntity;
import db.model.SocialFriendsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.fb.FacebookTokenEntity;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;
import db.model.vk.VkontakteTokenEntity;
import db.model.vk.VkontakteUserProfileEntity;

import identity.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings, the client and the tables. Settings are system properties: dynamo.env (the
 * environment that prefixes every entity table, "dev" when unset), dynamo.endpoint (when set, the
 * client goes there instead of the SDK's own endpoint) and dynamo.region (us-east-1 when unset).
 * Credentials come from the SDK's default chain.
 */
public class Dynamo {

    private static final Logger logger = LoggerFactory.getLogger(Dynamo.class);

    /**
     * The entity classes whose tables createTables makes, in this order; a new entity table
     * appears only once its class is listed here. Each class must carry DynamoEntity, because
     * getFinalTableName and createTables read the annotation without a null check, so an
     * unannotated class throws NullPointerException.
     */
    private static final List<Class<?>> ENTITY_CLASSES = List.of(DnaUserProfileEntity.class, Level1AccountEntity.class,
            CounterEntity.class, DnaAccountIDBucketEntity.class, SocialFriendsEntity.class,
            FacebookInfluenceEntity.class, FacebookProfileMetaInfo.class, FacebookTokenEntity.class,
            FacebookUserProfileEntity.class, VkontakteInfluenceEntity.class, VkontakteProfileMetaInfo.class,
            VkontakteTokenEntity.class, VkontakteUserProfileEntity.class);

    /**
     * Null until the first getClient call and only assigned inside the synchronized getClient, so
     * every DynamoCommon call shares this one instance.
     */
    private static AmazonDynamoDB client;

    /**
     * Read again on each call and never cached, so a change to dynamo.env at run time changes the
     * table names of later calls.
     */
    private static String getEnv() {
        return System.getProperty("dynamo.env", "dev");
    }

    /**
     * Synchronized so that two threads making the first call cannot build two clients. The
     * endpoint and region are read only when the client is built, so setting them after the first
     * call has no effect.
     */
    static synchronized AmazonDynamoDB getClient() {
        if (client == null) {
            String endpoint = System.getProperty("dynamo.endpoint");
            String region = System.getProperty("dynamo.region", "us-east-1");
            AmazonDynamoDBClientBuilder builder = AmazonDynamoDBClientBuilder.standard();
            if (endpoint != null) {
                builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region));
            } else {
                builder.withRegion(region);
            }
            client = builder.build();
        }
        return client;
    }

    /**
     * The table of an entity in the current environment, e.g. dev.dna.account.
     */
    public static String getFinalTableName(Class<?> entityClass) {
        // With dynamo.env unset and a tableName of "dna.account", this gives "dev.dna.account".
        // The annotation lookup throws NullPointerException for a class without DynamoEntity.
        return getEnv() + "." + entityClass.getAnnotation(DynamoEntity.class).tableName();
    }

    /**
     * The name of the local secondary index sorted by the given attribute.
     */
    static String getIndexName(String indexAttributeName) {
        // For example, "createdAt" gives "createdAt-index". createTables names its indexes with
        // this and querySortedBySecondIndex asks for them with it, so both sides always agree.
        return indexAttributeName + "-index";
    }

    /**
     * Creates every missing table and waits until each is active: first the two configuration
     * tables, then each entity's table in the current environment, with the capacities of its
     * TableProperties row, else 1 and 1.
     */
    public static void createTables(Token token) throws InterruptedException {
        // The two configuration tables use their TABLE_NAME as it is, with no environment prefix,
        // and a fixed capacity of 1 and 1. Each has a string hash key ID_ATTR_NAME and a string
        // range key.
        createTable(new CreateTableRequest(TableProperties.TABLE_NAME,
                keySchema(TableProperties.RANGE_KEY_ATTR_NAME)).withAttributeDefinitions(
                stringAttribute(ID_ATTR_NAME), stringAttribute(TableProperties.RANGE_KEY_ATTR_NAME)), 1L, 1L);
        createTable(new CreateTableRequest(TableApplications.TABLE_NAME,
                keySchema(TableApplications.RANGE_KEY_ATTR_NAME)).withAttributeDefinitions(
                stringAttribute(ID_ATTR_NAME), stringAttribute(TableApplications.RANGE_KEY_ATTR_NAME)), 1L, 1L);

        // Keyed by the unprefixed table name, which is matched below against the annotation's
        // tableName. If two rows share a name, the later one replaces the earlier.
        Map<String, TableProperties> properties = new HashMap<>();
        for (TableProperties each : TableProperties.findAllTablePropertiesForCurrentEnv(getEnv(), token)) {
            properties.put(each.getTableName(), each);
        }

        for (Class<?> eachClass : ENTITY_CLASSES) {
            DynamoEntity entity = eachClass.getAnnotation(DynamoEntity.class);
            // Every entity table starts with a string hash key ID_ATTR_NAME. The varargs
            // withAttributeDefinitions calls below add to this list rather than replace it.
            CreateTableRequest request = new CreateTableRequest().withTableName(getFinalTableName(eachClass))
                    .withAttributeDefinitions(stringAttribute(ID_ATTR_NAME));
            // The WITHOUT_RANGE_KEY marker gives a hash-only key. Otherwise the range key is typed
            // N when rangeKeyType equals RANGE_KEY_TYPE_NUMBER, and S for any other value.
            if (WITHOUT_RANGE_KEY.equals(entity.rangeKeyName())) {
                request.withKeySchema(new KeySchemaElement(ID_ATTR_NAME, KeyType.HASH));
            } else {
                request.withKeySchema(keySchema(entity.rangeKeyName())).withAttributeDefinitions(new AttributeDefinition(
                        entity.rangeKeyName(), RANGE_KEY_TYPE_NUMBER.equals(entity.rangeKeyType()) ? ScalarAttributeType.N : ScalarAttributeType.S));
            }

            // The five annotation slots are read as two parallel arrays, so slot i's name pairs
            // with slot i's type. Slots set to WITHOUT_LOCAL_SECONDARY_INDEX are skipped, so an
            // entity may fill any subset of the five.
            String[] indexes = {entity.localSecondaryIndex_1(), entity.localSecondaryIndex_2(), entity.localSecondaryIndex_3(),
                    entity.localSecondaryIndex_4(), entity.localSecondaryIndex_5()};
            String[] indexTypes = {entity.localSecondaryIndexType_1(), entity.localSecondaryIndexType_2(), entity.localSecondaryIndexType_3(),
                    entity.localSecondaryIndexType_4(), entity.localSecondaryIndexType_5()};
            List<LocalSecondaryIndex> localSecondaryIndexes = new ArrayList<>();
            for (int i = 0; i < indexes.length; i++) {
                if (!WITHOUT_LOCAL_SECONDARY_INDEX.equals(indexes[i])) {
                    // Each index uses the table's hash key plus the slot's attribute as its sort
                    // key and projects all attributes. The attribute is also declared, typed N
                    // only for LOCAL_SECONDARY_INDEX_TYPE_NUMBER and S otherwise.
                    localSecondaryIndexes.add(new LocalSecondaryIndex().withIndexName(getIndexName(indexes[i]))
                            .withKeySchema(keySchema(indexes[i]))
                            .withProjection(new Projection().withProjectionType(ProjectionType.ALL)));
                    request.withAttributeDefinitions(new AttributeDefinition(indexes[i],
                            LOCAL_SECONDARY_INDEX_TYPE_NUMBER.equals(indexTypes[i]) ? ScalarAttributeType.N : ScalarAttributeType.S));
                }
            }
            if (!localSecondaryIndexes.isEmpty()) {
                request.withLocalSecondaryIndexes(localSecondaryIndexes);
            }

            // A missing row, or a row with a null capacity, falls back to 1, separately for read
            // and for write. For example, a row with initial read 5 and write null gives 5 and 1.
            TableProperties tableProperties = properties.get(entity.tableName());
            Long readCapacity = tableProperties != null ? tableProperties.getInitialReadCap() : null;
            Long writeCapacity = tableProperties != null ? tableProperties.getInitialWriteCap() : null;
            createTable(request, readCapacity != null ? readCapacity : 1L, writeCapacity != null ? writeCapacity : 1L);
        }
    }

    /**
     * createTableIfNotExists returns true only when it made the table, so an existing table keeps
     * its own capacity even if TableProperties now says otherwise. waitUntilActive then polls
     * every 100 ms for up to 60000 ms and throws if the table is not active by then.
     */
    private static void createTable(CreateTableRequest request, Long readCapacity, Long writeCapacity) throws InterruptedException {
        request.withProvisionedThroughput(new ProvisionedThroughput(readCapacity, writeCapacity));
        if (TableUtils.createTableIfNotExists(getClient(), request)) {
            logger.info("createTable : " + request.getTableName());
        }
        TableUtils.waitUntilActive(getClient(), request.getTableName(), 60000, 100);
    }

    /**
     * The two-part key shared by the configuration tables, range-keyed entity tables and every
     * local secondary index: the hash key ID_ATTR_NAME plus the given attribute as the range key.
     */
    private static List<KeySchemaElement> keySchema(String rangeKeyName) {
        return List.of(new KeySchemaElement(ID_ATTR_NAME, KeyType.HASH), new KeySchemaElement(rangeKeyName, KeyType.RANGE));
    }

    private static AttributeDefinition stringAttribute(String attributeName) {
        return new AttributeDefinition(attributeName, ScalarAttributeType.S);
    }
}

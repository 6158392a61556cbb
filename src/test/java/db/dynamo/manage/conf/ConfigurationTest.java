/*
 * Checks that the per-environment configuration tables, TableProperties and TableApplications,
 * give back every row of one environment and none of another. Rows are written straight through
 * DynamoCommon.putItem from each object's attribute map and read back by the finder for "conf-a";
 * the row under "conf-b" in each test must not appear.
 */
package db.dynamo.manage.conf;

import static db.LocalDynamo.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import db.LocalDynamo;
import db.dynamo.manage.DynamoCommon;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationTest {

    @BeforeClass
    public static void startDynamo() throws Exception {
        LocalDynamo.start();
    }

    @Test
    public void tablePropertiesOfOneEnvironmentOverSeveralPages() {
        Set<String> tables = new HashSet<>();
        // Fifty-five rows of one environment, which the finder must gather completely even when
        // the read comes back in several pages.
        for (int i = 0; i < 55; i++) {
            DynamoCommon.putItem(TableProperties.TABLE_NAME,
                    new TableProperties("conf-a", "table-" + i, 2L, 0L, null, 9L).toAttributeMap(), TOKEN);
            tables.add("table-" + i);
        }
        DynamoCommon.putItem(TableProperties.TABLE_NAME, new TableProperties("conf-b", "other", 1L, 1L, 1L, 1L).toAttributeMap(), TOKEN);

        Set<String> found = new HashSet<>();
        for (TableProperties each : TableProperties.findAllTablePropertiesForCurrentEnv("conf-a", TOKEN)) {
            found.add(each.getTableName());
            assertEquals(Long.valueOf(2), each.getInitialReadCap());
            // A stored initial write capacity of 0 reads back as 1, while a null maximum read
            // capacity stays null.
            assertEquals(Long.valueOf(1), each.getInitialWriteCap());
            assertNull(each.getMaxReadCap());
            assertEquals(Long.valueOf(9), each.getMaxWriteCap());
        }
        assertEquals(tables, found);
    }

    @Test
    public void tableApplicationsOfOneEnvironmentAndByKey() {
        Set<String> applications = new HashSet<>();
        for (int i = 0; i < 55; i++) {
            DynamoCommon.putItem(TableApplications.TABLE_NAME, new TableApplications("conf-a", "app-" + i, "secret-" + i).toAttributeMap(), TOKEN);
            applications.add("app-" + i);
        }
        // An empty secret is stored here and later reads back as null.
        DynamoCommon.putItem(TableApplications.TABLE_NAME, new TableApplications("conf-a", "no-secret", "").toAttributeMap(), TOKEN);
        // Same application name under another environment; the lookups below show that rows are
        // told apart by environment as well as by application.
        DynamoCommon.putItem(TableApplications.TABLE_NAME, new TableApplications("conf-b", "app-0", "other").toAttributeMap(), TOKEN);
        applications.add("no-secret");

        Set<String> found = new HashSet<>();
        for (TableApplications each : TableApplications.findAllTableApplicationsForCurrentEnv("conf-a", TOKEN)) {
            found.add(each.getApplication());
        }
        assertEquals(applications, found);
        assertEquals("secret-7", TableApplications.fetchByEnvAndApp("conf-a", "app-7", TOKEN).getSecret());
        assertEquals("other", TableApplications.fetchByEnvAndApp("conf-b", "app-0", TOKEN).getSecret());
        assertNull(TableApplications.fetchByEnvAndApp("conf-a", "no-secret", TOKEN).getSecret());
        // An unknown application yields null rather than an exception.
        assertNull(TableApplications.fetchByEnvAndApp("conf-a", "app-missing", TOKEN));
    }
}

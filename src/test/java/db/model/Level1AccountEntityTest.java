/*
 * Checks level-1 accounts, each named by the first part of a token: creation, lookup by id and by
 * token, linking and unlinking a DNA account id, reading the whole table and batch deletion.
 */
package db.model;

import static db.LocalDynamo.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import db.LocalDynamo;

import identity.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class Level1AccountEntityTest {

    @BeforeClass
    public static void startDynamo() throws Exception {
        LocalDynamo.start();
    }

    @Test
    public void createFetchAndAttachADnaAccount() {
        // The account id is the token's first part, "l1-attach", as the lookups by id show.
        Token token = new Token("l1-attach", TOKEN.getSourceApplication());
        Level1AccountEntity account = Level1AccountEntity.create(token);
        // A new account has no DNA account linked.
        assertNull(Level1AccountEntity.fetchById("l1-attach", token).getDnaAccountId());

        assertEquals("dna-1", Level1AccountEntity.attachAccounts(account, "dna-1", token).getDnaAccountId());
        assertEquals("dna-1", Level1AccountEntity.fetchByToken(token).getDnaAccountId());
        // An empty string unlinks the DNA account, which then reads back as null.
        assertNull(Level1AccountEntity.attachAccounts(account, "", token).getDnaAccountId());
        assertNull(Level1AccountEntity.fetchById("l1-attach", token).getDnaAccountId());
        Level1AccountEntity.attachAccounts(account, "dna-2", token);
        // Null unlinks as well.
        assertNull(Level1AccountEntity.attachAccounts(account, null, token).getDnaAccountId());
        // After unlinking, the account is still found by its token.
        assertEquals("l1-attach", Level1AccountEntity.fetchByToken(token).getLevel1accountId());
        assertNull(Level1AccountEntity.fetchById("l1-missing", token));
    }

    @Test
    public void fetchThemAllPagesAndDeleteItemsRemovesThem() {
        Set<String> ids = new HashSet<>();
        List<Level1AccountEntity> accounts = new ArrayList<>();
        // Fifty-five accounts, each created with its own token.
        for (int i = 0; i < 55; i++) {
            accounts.add(Level1AccountEntity.create(new Token("l1-page-" + i, TOKEN.getSourceApplication())));
            ids.add("l1-page-" + i);
        }
        assertEquals(ids, pageIds());
        Level1AccountEntity.deleteItems(accounts, TOKEN);
        assertEquals(Set.of(), pageIds());
    }

    /**
     * Keeps only this test's ids, since other tests share the table.
     */
    private static Set<String> pageIds() {
        Set<String> ids = new HashSet<>();
        for (Level1AccountEntity each : Level1AccountEntity.fetchThemAll(TOKEN)) {
            if (each.getLevel1accountId().startsWith("l1-page-")) {
                ids.add(each.getLevel1accountId());
            }
        }
        return ids;
    }
}

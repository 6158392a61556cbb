/*
 * Tests the Facebook and Vkontakte token entities against a local DynamoDB started before the
 * class runs. Three areas are covered: rows created and looked up under the token's source
 * application, updates that leave unspecified dates untouched, and id-list fetch, full scan and
 * deletion over thirty rows per network. Each test writes its own account ids, so its checks do
 * not depend on rows left by the others. The helpers turn results into expected-field checks or
 * sets of account ids.
 */
package db.model;

import static db.LocalDynamo.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import db.LocalDynamo;
import db.model.base.BaseToken;
import db.model.fb.FacebookTokenEntity;
import db.model.vk.VkontakteTokenEntity;

import identity.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.junit.BeforeClass;
import org.junit.Test;

public class TokenEntityTest {

    /**
     * Fixed expected dates, with the refresh date set before expiry, so a swapped field shows up
     * as a mismatch.
     */
    private static final LocalDateTime EXPIRES = new LocalDateTime(2027, 1, 1, 0, 0);
    private static final LocalDateTime REFRESH = new LocalDateTime(2026, 12, 1, 0, 0);

    @BeforeClass
    public static void startDynamo() throws Exception {
        LocalDynamo.start();
    }

    /**
     * `before` is taken before `create`, so the stored update time must fall between it and now.
     * The check is inclusive at both ends, because `isBefore`/`isAfter` are strict; a stamp equal
     * to `before` still passes.
     */
    private static void assertCreated(BaseToken token, String id, LocalDateTime before) {
        assertEquals(id, token.getAccountId());
        assertEquals("access-" + id, token.getAccessToken());
        assertEquals(EXPIRES, token.getTimeWhenTokenWillBeExpired());
        assertEquals(REFRESH, token.getRefreshDateTime());
        // The row is tagged with the caller's source application, which the lookups below filter
        // on.
        assertEquals(TOKEN.getSourceApplication(), token.getApplication());
        assertFalse(token.getTimeWhenTokenWasUpdated().isBefore(before));
        assertFalse(token.getTimeWhenTokenWasUpdated().isAfter(LocalDateTime.now()));
    }

    @Test
    public void createAndFetchByIdUnderTheTokensApplication() {
        LocalDateTime before = LocalDateTime.now();
        FacebookTokenEntity.create("fb-token", "access-fb-token", EXPIRES, REFRESH, TOKEN);
        VkontakteTokenEntity.create("vk-token", "access-vk-token", EXPIRES, REFRESH, TOKEN);
        assertCreated(FacebookTokenEntity.fetchById("fb-token", TOKEN), "fb-token", before);
        assertCreated(VkontakteTokenEntity.fetchById("vk-token", TOKEN), "vk-token", before);
        // Same account ids, different source application: a null here shows `fetchById` matches on
        // application as well as id.
        Token otherApplication = new Token("tester", "other-app");
        assertNull(FacebookTokenEntity.fetchById("fb-token", otherApplication));
        assertNull(VkontakteTokenEntity.fetchById("vk-token", otherApplication));
    }

    @Test
    public void updateTokenKeepsTheDatesNotGiven() {
        LocalDateTime newRefresh = new LocalDateTime(2026, 12, 24, 0, 0);
        FacebookTokenEntity.create("fb-update", "old", EXPIRES, REFRESH, TOKEN);
        // The creation-time update stamp is kept so the update below can be shown not to move it
        // backwards.
        LocalDateTime created = FacebookTokenEntity.fetchById("fb-update", TOKEN).getTimeWhenTokenWasUpdated();
        // A null expiry keeps EXPIRES while `newRefresh` replaces REFRESH. Facebook is checked
        // through the returned object and Vkontakte through a fresh fetch, so both paths are
        // covered.
        BaseToken facebook = FacebookTokenEntity.updateToken("fb-update", "new", null, newRefresh, TOKEN);
        VkontakteTokenEntity.create("vk-update", "old", EXPIRES, REFRESH, TOKEN);
        VkontakteTokenEntity.updateToken("vk-update", "new", null, newRefresh, TOKEN);
        for (BaseToken each : List.of(facebook, VkontakteTokenEntity.fetchById("vk-update", TOKEN))) {
            assertEquals("new", each.getAccessToken());
            assertEquals(EXPIRES, each.getTimeWhenTokenWillBeExpired());
            assertEquals(newRefresh, each.getRefreshDateTime());
        }
        assertFalse(facebook.getTimeWhenTokenWasUpdated().isBefore(created));
        // The reverse case: expiry is given REFRESH and a null refresh keeps `newRefresh` from the
        // previous update.
        VkontakteTokenEntity vkontakte = VkontakteTokenEntity.updateToken("vk-update", "newer", REFRESH, null, TOKEN);
        assertEquals(REFRESH, vkontakte.getTimeWhenTokenWillBeExpired());
        assertEquals(newRefresh, vkontakte.getRefreshDateTime());
    }

    @Test
    public void fetchByIdListInBatchesThenDeleteItemsAndFetchThemAll() {
        List<String> ids = new ArrayList<>();
        List<FacebookTokenEntity> facebook = new ArrayList<>();
        List<VkontakteTokenEntity> vkontakte = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            ids.add("token-list-" + i);
            // Null dates are accepted at creation; only account ids matter in this test.
            facebook.add(FacebookTokenEntity.create("token-list-" + i, "a", null, null, TOKEN));
            vkontakte.add(VkontakteTokenEntity.create("token-list-" + i, "a", null, null, TOKEN));
        }
        List<String> asked = new ArrayList<>(ids);
        // The extra id has no row, yet the results equal exactly the thirty ids, so absent ids are
        // skipped rather than returned as nulls.
        asked.add("token-list-missing");
        assertEquals(new HashSet<>(ids), accountIds(FacebookTokenEntity.fetchByIdList(asked, TOKEN)));
        assertEquals(new HashSet<>(ids), accountIds(VkontakteTokenEntity.fetchByIdList(asked, TOKEN)));
        // A full scan may also hold rows from other tests, hence `containsAll` instead of
        // equality.
        assertTrue(accountIds(FacebookTokenEntity.fetchThemAll(TOKEN)).containsAll(ids));
        assertTrue(accountIds(VkontakteTokenEntity.fetchThemAll(TOKEN)).containsAll(ids));

        // Deletion is given the entity objects that `create` returned.
        FacebookTokenEntity.deleteItems(facebook, TOKEN);
        VkontakteTokenEntity.deleteItems(vkontakte, TOKEN);
        assertTrue(FacebookTokenEntity.fetchByIdList(ids, TOKEN).isEmpty());
        assertTrue(VkontakteTokenEntity.fetchByIdList(ids, TOKEN).isEmpty());
        Set<String> left = accountIds(FacebookTokenEntity.fetchThemAll(TOKEN));
        left.addAll(accountIds(VkontakteTokenEntity.fetchThemAll(TOKEN)));
        // What is left of this test's ids across both tables after deletion must be nothing;
        // `retainAll` changes `left`, a fresh set.
        left.retainAll(ids);
        assertEquals(Set.of(), left);
    }

    /**
     * Collapsing to a set makes comparisons ignore order and duplicates.
     */
    private static Set<String> accountIds(List<? extends BaseToken> tokens) {
        Set<String> ids = new HashSet<>();
        for (BaseToken each : tokens) {
            ids.add(each.getAccountId());
        }
        return ids;
    }
}

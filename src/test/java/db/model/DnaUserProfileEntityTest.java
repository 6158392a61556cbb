/*
 * Checks DNA user profiles stored under an id and the token's application: creation, lookup by one
 * id or many, partial updates, the influence score, the active and inactive network sets, and the
 * set of level-1 account ids. Most tests store a fixed profile through create and change it with a
 * static update method that returns the stored result; a later fetchById shows the change was
 * saved.
 */
package db.model;

import static db.LocalDynamo.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import constants.SocialNetworks;

import db.LocalDynamo;

import identity.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.junit.BeforeClass;
import org.junit.Test;

public class DnaUserProfileEntityTest {

    @BeforeClass
    public static void startDynamo() throws Exception {
        LocalDynamo.start();
    }

    /**
     * Stores a profile named "Ann" with score 5, a fixed creation time, an empty level-1 id set,
     * Facebook as main network and the token's application.
     */
    private static DnaUserProfileEntity create(String dnaId) {
        return DnaUserProfileEntity.create(new DnaUserProfileEntity(dnaId, "Ann", "female", "en_US", "ann@example.com", null, 5L,
                null, null, null, null, null, null, new LocalDateTime(2026, 1, 2, 3, 4), new HashSet<>(), SocialNetworks.Facebook,
                TOKEN.getSourceApplication()), TOKEN);
    }

    private static Set<String> ids(List<DnaUserProfileEntity> accounts) {
        Set<String> ids = new HashSet<>();
        for (DnaUserProfileEntity each : accounts) {
            ids.add(each.getAccountId());
        }
        return ids;
    }

    @Test
    public void createAndFetchByIdOnlyUnderTheTokensApplication() {
        create("dna-create");
        DnaUserProfileEntity fetched = DnaUserProfileEntity.fetchById("dna-create", TOKEN);
        assertEquals("Ann", fetched.getName());
        assertEquals(Long.valueOf(5), fetched.getScores());
        assertEquals(new LocalDateTime(2026, 1, 2, 3, 4), fetched.getTimeWhenAccountWasCreated());
        assertEquals(SocialNetworks.Facebook, fetched.getMainSocialNetwork());
        assertTrue(fetched.getLevel1ids().isEmpty());
        // The table is keyed by id and application, so the same id under another application is
        // not found.
        assertNull(DnaUserProfileEntity.fetchById("dna-create", new Token("tester", "other-app")));
        assertNull(DnaUserProfileEntity.fetchById("dna-missing", TOKEN));
    }

    @Test
    public void fetchByIdListInBatchesThenDeleteItemsInBatches() {
        List<String> ids = new ArrayList<>();
        List<DnaUserProfileEntity> accounts = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            ids.add("dna-list-" + i);
            accounts.add(create("dna-list-" + i));
        }
        List<String> asked = new ArrayList<>(ids);
        // An unknown id slipped in among the 30 is left out of the result without an error.
        asked.add(5, "dna-list-missing");
        assertEquals(new HashSet<>(ids), ids(DnaUserProfileEntity.fetchByIdList(asked, TOKEN)));
        // containsAll rather than equality, since other tests add profiles to the same table.
        assertTrue(ids(DnaUserProfileEntity.fetchThemAll(TOKEN)).containsAll(ids));

        DnaUserProfileEntity.deleteItems(accounts, TOKEN);
        Set<String> left = ids(DnaUserProfileEntity.fetchThemAll(TOKEN));
        // Keeps only this test's ids; after deletion none may remain.
        left.retainAll(ids);
        assertEquals(new HashSet<>(), left);
        assertTrue(DnaUserProfileEntity.fetchByIdList(ids, TOKEN).isEmpty());
    }

    @Test
    public void updateProfileUserInfoKeepsWhatIsNotGivenAndUpdateInfluenceSetsScores() {
        create("dna-update");
        // Null gender and empty locale leave the stored values, while the given name, email and
        // main network replace them.
        DnaUserProfileEntity updated = DnaUserProfileEntity.updateProfileUserInfo("dna-update", "Bob", null, "", "bob@example.com",
                null, SocialNetworks.Vkontakte, TOKEN);
        assertEquals("Bob", updated.getName());
        assertEquals("female", updated.getGender());
        assertEquals("en_US", updated.getLocale());
        assertEquals("bob@example.com", updated.getEmail());
        assertEquals(SocialNetworks.Vkontakte, updated.getMainSocialNetwork());

        // Only the score changes; the name set above stays.
        DnaUserProfileEntity.updateInfluence("dna-update", 77L, TOKEN);
        DnaUserProfileEntity fetched = DnaUserProfileEntity.fetchById("dna-update", TOKEN);
        assertEquals(Long.valueOf(77), fetched.getScores());
        assertEquals("Bob", fetched.getName());
    }

    @Test
    public void attachedNetworksMoveBetweenActiveAndInactive() {
        create("dna-networks");
        LocalDateTime attached = new LocalDateTime(2026, 5, 6, 7, 8);
        DnaUserProfileEntity.attachFbAccount("dna-networks", "fb-1", attached, TOKEN);
        DnaUserProfileEntity account = DnaUserProfileEntity.attachVkAccount("dna-networks", "vk-1", attached, TOKEN);
        assertEquals("fb-1", account.getFbAccountId());
        assertEquals(attached, account.getTimeWhenVkWasAttached());
        // Attaching an account makes its network active, so both networks are active here.
        assertEquals(Set.of("Facebook", "Vkontakte"), account.getActiveNetworks());
        assertEquals(Set.of(), account.getInactiveNetworks());

        // Deactivating moves a network from the active set to the inactive set.
        account = DnaUserProfileEntity.deactivateSocialNetwork("dna-networks", SocialNetworks.Facebook, TOKEN);
        assertEquals(Set.of("Vkontakte"), account.getActiveNetworks());
        assertEquals(Set.of("Facebook"), account.getInactiveNetworks());

        DnaUserProfileEntity.activateSocialNetwork("dna-networks", SocialNetworks.Facebook, TOKEN);
        account = DnaUserProfileEntity.deactivateSocialNetwork("dna-networks", SocialNetworks.Vkontakte, TOKEN);
        assertEquals(Set.of("Facebook"), account.getActiveNetworks());
        // Read back from the store to show the change was saved, not only returned.
        assertEquals(Set.of("Vkontakte"), DnaUserProfileEntity.fetchById("dna-networks", TOKEN).getInactiveNetworks());
    }

    @Test
    public void networkWithoutItsActiveFlagCountsAsInactive() {
        LocalDateTime attached = new LocalDateTime(2025, 1, 2, 3, 4);
        // Both accounts have ids and attach times but no active flag, so both networks count as
        // inactive.
        DnaUserProfileEntity old = new DnaUserProfileEntity("dna-old", null, null, null, null, null, null, "fb-old", attached, null,
                "vk-old", attached, null, null, new HashSet<>(), null, TOKEN.getSourceApplication());
        assertEquals(Set.of(), old.getActiveNetworks());
        assertEquals(Set.of("Facebook", "Vkontakte"), old.getInactiveNetworks());

        // A copy stored through create keeps that state.
        DnaUserProfileEntity.create(DnaUserProfileEntity.createCopy(old), TOKEN);
        assertEquals(Set.of("Facebook", "Vkontakte"), DnaUserProfileEntity.fetchById("dna-old", TOKEN).getInactiveNetworks());
    }

    @Test
    public void level1IdsAreASet() {
        create("dna-level1");
        DnaUserProfileEntity.attachLevel1Account("dna-level1", "l1-a", TOKEN);
        // Attaching the same id twice leaves a single entry in the set.
        DnaUserProfileEntity.attachLevel1Account("dna-level1", "l1-a", TOKEN);
        assertEquals(Set.of("l1-a", "l1-b"), DnaUserProfileEntity.attachLevel1Account("dna-level1", "l1-b", TOKEN).getLevel1ids());
        // Detaching removes only the given id.
        DnaUserProfileEntity.dettachLevel1Account("dna-level1", "l1-a", TOKEN);
        assertEquals(Set.of("l1-b"), DnaUserProfileEntity.fetchById("dna-level1", TOKEN).getLevel1ids());
    }
}

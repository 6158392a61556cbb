/*
 * Checks the friend lists of DNA accounts: batch saving, lookup, sorting and paging by friend id
 * and by name, filtering by network and by a case-insensitive name prefix, invitations and batch
 * deletion. saveFriends stores one list once for the class, and expected() recomputes from that
 * same list what each query should return, so most tests compare a query with a filtered, sorted
 * copy. Paged queries take the id, and for name order also the name, of the last row already seen.
 */
package db.model;

import static db.LocalDynamo.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import constants.SocialNetworks;

import db.LocalDynamo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One account with 35 Facebook and 25 VK friends, two of them without a name; the jobs that write
 * use accounts of their own.
 */
public class SocialFriendsEntityTest {

    private static final String DNA = "dna-friends";
    /**
     * Holds exactly what saveFriends stored, so the expectations are derived from the same data.
     */
    private static final List<SocialFriendsEntity> FRIENDS = new ArrayList<>();

    /**
     * Mixed case makes the prefix search show that it ignores case; "anna" matches both "Anna" and
     * "ANNABEL".
     */
    private static final String[] FIRST_NAMES = {"Anna ", "boris ", "ANNABEL ", "Carl "};

    @BeforeClass
    public static void saveFriends() throws Exception {
        LocalDynamo.start();
        // Ids count down from 100 to 41: i below 35 gives fb_100 to fb_66, the rest vk_65 to
        // vk_41. For i = 33 and 34 the name is null, so fb_67 and fb_66 have none. Example: i = 58
        // gives "ANNABEL 42" as vk_42.
        for (int i = 0; i < 60; i++) {
            SocialNetworks network = i < 35 ? SocialNetworks.Facebook : SocialNetworks.Vkontakte;
            String name = i == 33 || i == 34 ? null : FIRST_NAMES[i % 4] + (100 - i);
            FRIENDS.add(new SocialFriendsEntity(DNA, network.getTableIdPrefix() + (100 - i), name, "male", "en", null, null,
                    network.name(), 0));
        }
        SocialFriendsEntity.saveList(FRIENDS, TOKEN);
    }

    private static List<String> ids(List<SocialFriendsEntity> friends) {
        List<String> ids = new ArrayList<>();
        for (SocialFriendsEntity each : friends) {
            ids.add(each.getFriendId());
        }
        return ids;
    }

    /**
     * The ids of the saved friends of the network (any when null) whose lowercase name begins with
     * the prefix (named or not when null), in the given order.
     */
    private static List<String> expected(SocialNetworks network, String lowerCasePrefix, Comparator<SocialFriendsEntity> order) {
        List<SocialFriendsEntity> expected = new ArrayList<>();
        for (SocialFriendsEntity each : FRIENDS) {
            // A non-null prefix, even an empty one, also drops friends without a name.
            if ((lowerCasePrefix == null || each.getName() != null && each.getName().toLowerCase().startsWith(lowerCasePrefix)) && (network == null || each.getNetwork().equals(network.name()))) {
                expected.add(each);
            }
        }
        expected.sort(order);
        return ids(expected);
    }

    private static final Comparator<SocialFriendsEntity> BY_ID = Comparator.comparing(SocialFriendsEntity::getFriendId);
    /**
     * Plain string order, so upper case sorts before lower case; it fails on a null name and is
     * used only with a prefix that drops those.
     */
    private static final Comparator<SocialFriendsEntity> BY_NAME = Comparator.comparing(SocialFriendsEntity::getName);
    /**
     * Order ignoring case, matching the prefix search.
     */
    private static final Comparator<SocialFriendsEntity> BY_LOWER_CASE_NAME = Comparator.comparing(each -> each.getName().toLowerCase());

    @Test
    public void saveListThenFetchById() {
        // vk_42 is the friend saved for i = 58.
        SocialFriendsEntity friend = SocialFriendsEntity.fetchById(DNA, "vk_42", TOKEN);
        assertEquals("ANNABEL 42", friend.getName());
        assertEquals("Vkontakte", friend.getNetwork());
        assertEquals("male", friend.getGender());
        assertNull(friend.getEmail());
        assertNull(SocialFriendsEntity.fetchById(DNA, "vk_missing", TOKEN));
    }

    @Test
    public void sortedByFriendIdAllAndByPage() {
        assertEquals(expected(null, null, BY_ID), ids(SocialFriendsEntity.findAllFriendsSortedByFriendId(DNA, TOKEN)));
        // Ids compare as strings, so "fb_100" comes before "fb_66"; friends without a name still
        // appear in id order.
        assertEquals(List.of("fb_100", "fb_66", "fb_67"), ids(SocialFriendsEntity.findAllFriendsSortedByFriendId(DNA, null, 3, TOKEN)));
        // The page starts after the given id, so fb_67 itself is not repeated.
        assertEquals(List.of("fb_68", "fb_69"), ids(SocialFriendsEntity.findAllFriendsSortedByFriendId(DNA, "fb_67", 2, TOKEN)));
    }

    @Test
    public void sortedByNameAllAndByPageLeavesOutFriendsWithoutName() {
        List<String> byName = expected(null, "", BY_NAME);
        // Sixty friends less the two without a name.
        assertEquals(58, byName.size());
        assertEquals(byName, ids(SocialFriendsEntity.findAllFriendsSortedByFriendName(DNA, TOKEN)));

        List<SocialFriendsEntity> first = SocialFriendsEntity.findAllFriendsSortedByFriendName(DNA, null, null, 10, TOKEN);
        assertEquals(byName.subList(0, 10), ids(first));
        SocialFriendsEntity last = first.get(9);
        // The next page needs both the last id and the last name to continue after it.
        assertEquals(byName.subList(10, 20),
                ids(SocialFriendsEntity.findAllFriendsSortedByFriendName(DNA, last.getFriendId(), last.getName(), 10, TOKEN)));
    }

    @Test
    public void forSocialNetworkOnlyThatNetwork() {
        assertEquals(expected(SocialNetworks.Vkontakte, null, BY_ID),
                ids(SocialFriendsEntity.findAllFriendsForSocialNetwork(DNA, SocialNetworks.Vkontakte, TOKEN)));
        // All 35 Facebook friends, the two without a name included.
        assertEquals(35, SocialFriendsEntity.findAllFriendsForSocialNetwork(DNA, SocialNetworks.Facebook, TOKEN).size());
    }

    @Test
    public void nameBeginsWithInAnyCaseWithAndWithoutNetwork() {
        List<String> anyNetwork = expected(null, "anna", BY_LOWER_CASE_NAME);
        // Anna and ANNABEL come from every even i, 30 of them, less i = 34 whose name is null: 29.
        assertEquals(29, anyNetwork.size());
        assertEquals(anyNetwork,
                ids(SocialFriendsEntity.findFriendsFromSocialNetworksWithNameBeginsWith(DNA, null, "aNNa", 100, TOKEN)));
        assertEquals(expected(SocialNetworks.Vkontakte, "anna", BY_LOWER_CASE_NAME),
                ids(SocialFriendsEntity.findFriendsFromSocialNetworksWithNameBeginsWith(DNA, SocialNetworks.Vkontakte, "ANNA", 100, TOKEN)));
        // Facebook ANNABEL names end 98, 94 … 70 (i = 2 to 30); in lowercase-name order the first
        // three are those ending 70, 74 and 78.
        assertEquals(expected(SocialNetworks.Facebook, "annab", BY_LOWER_CASE_NAME).subList(0, 3),
                ids(SocialFriendsEntity.findFriendsFromSocialNetworksWithNameBeginsWith(DNA, SocialNetworks.Facebook, "Annab", 3, TOKEN)));
    }

    @Test
    public void networkSortedByNameByPageSkipsFriendsInvitedInTheLastDay() {
        String dna = "dna-invite";
        long now = System.currentTimeMillis();
        long hour = 3600 * 1000L;
        // bea was invited two hours ago and Cid 48 hours ago; Ada belongs to the other network.
        SocialFriendsEntity.saveList(List.of(
                new SocialFriendsEntity(dna, "fb_1", "Fay", null, null, null, null, "Facebook", 0),
                new SocialFriendsEntity(dna, "fb_2", "bea", null, null, null, null, "Facebook", now - 2 * hour),
                new SocialFriendsEntity(dna, "fb_3", "Cid", null, null, null, null, "Facebook", now - 48 * hour),
                new SocialFriendsEntity(dna, "fb_4", "dan", null, null, null, null, "Facebook", 0),
                new SocialFriendsEntity(dna, "fb_5", "Abe", null, null, null, null, "Facebook", 0),
                new SocialFriendsEntity(dna, "fb_6", "Eve", null, null, null, null, "Facebook", 0),
                new SocialFriendsEntity(dna, "vk_1", "Ada", null, null, null, null, "Vkontakte", 0)), TOKEN);
        // Invites dan now, stamping invitedAt with the current time in milliseconds.
        SocialFriendsEntity.inviteFriend(dna, "fb_4", TOKEN);
        long invitedAt = SocialFriendsEntity.fetchById(dna, "fb_4", TOKEN).getInvitedAt();
        assertTrue(invitedAt >= now && invitedAt <= System.currentTimeMillis());

        List<List<String>> pages = new ArrayList<>();
        List<SocialFriendsEntity> page = SocialFriendsEntity.findAllFriendsForSocialNetworkSortedByName(dna, SocialNetworks.Facebook, null, null, 2, TOKEN);
        // Follows the pages until one comes back empty; the cap of five ends the loop if paging
        // never moves on.
        while (!page.isEmpty() && pages.size() < 5) {
            pages.add(ids(page));
            SocialFriendsEntity last = page.get(page.size() - 1);
            page = SocialFriendsEntity.findAllFriendsForSocialNetworkSortedByName(dna, SocialNetworks.Facebook, last.getFriendId(), last.getName(), 2, TOKEN);
        }
        // bea and dan, invited within the last day, are skipped, Cid at 48 hours is kept and Ada
        // is in VK, leaving Abe, Cid, Eve and Fay in pairs.
        assertEquals(List.of(List.of("fb_5", "fb_3"), List.of("fb_6", "fb_1")), pages);
    }

    @Test
    public void refreshFromANewlyFetchedProfileKeepsNetworkAndInviteTime() {
        String dna = "dna-refresh";
        SocialFriendsEntity.saveList(List.of(new SocialFriendsEntity(dna, "vk_7", "Old Name", "female", "ru", null, null, "Vkontakte", 1234L)), TOKEN);
        SocialFriendsEntity stored = SocialFriendsEntity.fetchById(dna, "vk_7", TOKEN);
        // isEquals holds although invitedAt differs, 1234 against 0, so the invite time is not
        // part of the comparison.
        assertTrue(stored.isEquals(new SocialFriendsEntity(dna, "vk_7", "Old Name", "female", "ru", null, null, "Vkontakte", 0)));

        SocialFriendsEntity fetched = new SocialFriendsEntity(dna, "vk_7", "New Name", "female", "ru", "new@example.com", null, "Vkontakte", 0);
        assertFalse(stored.isEquals(fetched));
        // Copies the fetched profile fields onto the stored friend, keeping its network and invite
        // time.
        SocialFriendsEntity.saveList(List.of(stored.updateProfileAttributeFrom(fetched)), TOKEN);

        SocialFriendsEntity refreshed = SocialFriendsEntity.fetchById(dna, "vk_7", TOKEN);
        assertEquals("New Name", refreshed.getName());
        assertEquals("new@example.com", refreshed.getEmail());
        assertEquals("Vkontakte", refreshed.getNetwork());
        assertEquals(1234L, refreshed.getInvitedAt());
        // The new name is found by its lowercase prefix, so the name used for search was updated
        // too.
        assertEquals(List.of("vk_7"), ids(SocialFriendsEntity.findFriendsFromSocialNetworksWithNameBeginsWith(dna, SocialNetworks.Vkontakte, "new", 5, TOKEN)));
    }

    @Test
    public void deleteItemsInBatchesAndFetchThemAll() {
        String dna = "dna-delete";
        List<SocialFriendsEntity> friends = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            friends.add(new SocialFriendsEntity(dna, "fb_" + i, "Friend " + i, null, null, null, null, "Facebook", 0));
        }
        SocialFriendsEntity.saveList(friends, TOKEN);
        // countOf scans the whole table and counts only this account's friends.
        assertEquals(30, countOf(dna));

        SocialFriendsEntity.deleteItems(friends, TOKEN);
        assertEquals(0, countOf(dna));
        // The id-sorted query for the account is empty after deletion.
        assertTrue(SocialFriendsEntity.findAllFriendsSortedByFriendId(dna, TOKEN).isEmpty());
    }

    private static int countOf(String dna) {
        int count = 0;
        for (SocialFriendsEntity each : SocialFriendsEntity.fetchThemAll(TOKEN)) {
            if (each.getDnaId().equals(dna)) {
                count++;
            }
        }
        return count;
    }
}

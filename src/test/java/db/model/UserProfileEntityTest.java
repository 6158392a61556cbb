/*
 * Tests the Facebook and Vkontakte user profile entities against a local DynamoDB. The first test
 * shows that `createOrUpdate` overwrites every field, so nulls replace stored values. The second
 * saves thirty profiles per network in one call and fetches them by an id list. It then saves
 * copies pointing at another DNA id over the same account ids and deletes them. Results are
 * checked through fetches by id and through full scans, and the full scans are reduced to an
 * account-to-DNA-id map.
 */
package db.model;

import static db.LocalDynamo.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import db.LocalDynamo;
import db.model.base.BaseSocialNetworkUserProfile;
import db.model.fb.FacebookUserProfileEntity;
import db.model.vk.VkontakteUserProfileEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class UserProfileEntityTest {

    @BeforeClass
    public static void startDynamo() throws Exception {
        LocalDynamo.start();
    }

    @Test
    public void createOrUpdateReplacesTheWholeRow() {
        // Arguments are account id, name, gender, locale, email, picture, DNA id, birthday and
        // relation, followed by the Token.
        FacebookUserProfileEntity.createOrUpdate("fb-profile", "Ann", "female", "en_US", "ann@example.com", "http://pic", "dna-1",
                "01.02.1990", "single", TOKEN);
        VkontakteUserProfileEntity.createOrUpdate("vk-profile", "Ann", "female", "en_US", "ann@example.com", "http://pic", "dna-1",
                "01.02.1990", "single", TOKEN);
        assertEquals("01.02.1990", FacebookUserProfileEntity.fetchById("fb-profile", TOKEN).getBirthdayDate());
        assertEquals("http://pic", VkontakteUserProfileEntity.fetchById("vk-profile", TOKEN).getPictureUrl());

        // The second write passes nulls. The null gender and relation read back below show the
        // earlier values are dropped, unlike the token update that keeps omitted dates.
        FacebookUserProfileEntity.createOrUpdate("fb-profile", "Anna", null, null, null, null, "dna-2", null, null, TOKEN);
        VkontakteUserProfileEntity.createOrUpdate("vk-profile", "Anna", null, null, null, null, "dna-2", null, null, TOKEN);
        for (BaseSocialNetworkUserProfile each : List.of(FacebookUserProfileEntity.fetchById("fb-profile", TOKEN),
                VkontakteUserProfileEntity.fetchById("vk-profile", TOKEN))) {
            assertEquals("Anna", each.getName());
            assertEquals("dna-2", each.getDnaId());
            // The stored application comes from the Token, not from any profile argument.
            assertEquals(TOKEN.getSourceApplication(), each.getApplication());
            assertNull(each.getGender());
            assertNull(each.getRelation());
        }
        assertNull(FacebookUserProfileEntity.fetchById("fb-missing", TOKEN));
    }

    @Test
    public void saveListFetchAllByIdRemapDeleteAndFetchThemAll() {
        List<String> ids = new ArrayList<>();
        List<FacebookUserProfileEntity> facebook = new ArrayList<>();
        List<VkontakteUserProfileEntity> vkontakte = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            ids.add("profile-list-" + i);
            // The constructor takes the application as a plain string, while the rows are saved
            // and fetched under TOKEN.
            facebook.add(new FacebookUserProfileEntity("profile-list-" + i, "Name " + i, null, null, null, null, "dna-old", null, null, "test-app"));
            vkontakte.add(new VkontakteUserProfileEntity("profile-list-" + i, "Name " + i, null, null, null, null, "dna-old", null, null, "test-app"));
        }
        FacebookUserProfileEntity.saveList(facebook, TOKEN);
        VkontakteUserProfileEntity.saveList(vkontakte, TOKEN);
        List<String> asked = new ArrayList<>(ids);
        asked.add("profile-list-missing");
        // Thirty-one ids are asked for and thirty profiles come back; the id without a row is
        // skipped.
        assertEquals(30, FacebookUserProfileEntity.fetchAllById(asked, TOKEN).size());
        assertEquals(30, VkontakteUserProfileEntity.fetchAllById(asked, TOKEN).size());

        List<FacebookUserProfileEntity> facebookRemapped = new ArrayList<>();
        List<VkontakteUserProfileEntity> vkontakteRemapped = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            // Each copy carries "dna-new" and the same account id, so saving it overwrites the
            // original row.
            facebookRemapped.add(FacebookUserProfileEntity.createCopyMappedToDifferentDnaAccount(facebook.get(i), "dna-new"));
            vkontakteRemapped.add(VkontakteUserProfileEntity.createCopyMappedToDifferentDnaAccount(vkontakte.get(i), "dna-new"));
        }
        FacebookUserProfileEntity.saveList(facebookRemapped, TOKEN);
        VkontakteUserProfileEntity.saveList(vkontakteRemapped, TOKEN);
        Map<String, String> dnaIds = dnaIdsOf(FacebookUserProfileEntity.fetchThemAll(TOKEN));
        // The name survives the remap while the DNA id changes, so the copy keeps every other
        // field.
        assertEquals("Name 7", FacebookUserProfileEntity.fetchById("profile-list-7", TOKEN).getName());
        assertEquals("dna-new", dnaIds.get("profile-list-7"));
        assertEquals("dna-new", dnaIdsOf(VkontakteUserProfileEntity.fetchThemAll(TOKEN)).get("profile-list-29"));

        // The originals still hold "dna-old", yet the remapped rows disappear, so deletion matches
        // rows by account id under TOKEN.
        FacebookUserProfileEntity.deleteItems(facebook, TOKEN);
        VkontakteUserProfileEntity.deleteItems(vkontakte, TOKEN);
        assertTrue(FacebookUserProfileEntity.fetchAllById(ids, TOKEN).isEmpty());
        assertTrue(VkontakteUserProfileEntity.fetchAllById(ids, TOKEN).isEmpty());
        assertNull(dnaIdsOf(VkontakteUserProfileEntity.fetchThemAll(TOKEN)).get("profile-list-29"));
    }

    /**
     * Maps account id to DNA id; if a scan held the same account id twice, the later one would
     * win.
     */
    private static Map<String, String> dnaIdsOf(List<? extends BaseSocialNetworkUserProfile> profiles) {
        Map<String, String> dnaIds = new HashMap<>();
        for (BaseSocialNetworkUserProfile each : profiles) {
            dnaIds.put(each.getAccountId(), each.getDnaId());
        }
        return dnaIds;
    }
}

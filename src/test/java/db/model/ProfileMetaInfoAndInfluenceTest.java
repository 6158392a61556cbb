/*
 * Checks that Facebook and VK profile counts, and the influence computed from them, survive a
 * store round trip and are removed by deleteItems. Each step runs once per network with the same
 * data, and both kinds are read back through their shared base types. The second test feeds counts
 * fetched from the store into NetworksScoreCalculator, saves the result and compares every score
 * of the stored row with the computed one.
 */
package db.model;

import static db.LocalDynamo.TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import calculator.NetworksScoreCalculator;

import db.LocalDynamo;
import db.model.base.BaseInfluence;
import db.model.base.BaseProfileMetaInfo;
import db.model.fb.FacebookFormulaArgumentsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.vk.VkontakteFormulaArgumentsEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProfileMetaInfoAndInfluenceTest {

    /**
     * The 123 milliseconds check that the update time keeps its milliseconds through storage.
     */
    private static final LocalDateTime UPDATED = new LocalDateTime(2026, 12, 1, 10, 15, 30, 123);

    @BeforeClass
    public static void startDynamo() throws Exception {
        LocalDynamo.start();
    }

    /**
     * Reads the account id from either base type; a row of any other type would fail the cast.
     */
    private static List<String> ids(List<?> rows) {
        List<String> ids = new ArrayList<>();
        for (Object each : rows) {
            ids.add(each instanceof BaseInfluence ? ((BaseInfluence) each).getAccountId() : ((BaseProfileMetaInfo) each).getAccountId());
        }
        return ids;
    }

    @Test
    public void profileCountsRoundTripWithNullsAndAreDeleted() {
        // Friends 420, subscribers null, posts 60, then 4, likes on posts null and likes on
        // comments 0, as the getters below read them back.
        FacebookProfileMetaInfo facebook = FacebookProfileMetaInfo.createOrUpdate(
                new FacebookProfileMetaInfo("fb-counts", 420, null, 60, 4, null, 0, UPDATED, "test-app"), TOKEN);
        VkontakteProfileMetaInfo vkontakte = VkontakteProfileMetaInfo.createOrUpdate(
                new VkontakteProfileMetaInfo("vk-counts", 420, null, 60, 4, null, 0, UPDATED, "test-app"), TOKEN);
        for (BaseProfileMetaInfo each : List.of(FacebookProfileMetaInfo.fetchById("fb-counts", TOKEN),
                VkontakteProfileMetaInfo.fetchById("vk-counts", TOKEN))) {
            assertEquals(Integer.valueOf(420), each.getNumberOfFriends());
            // A missing count stays null rather than becoming 0.
            assertNull(each.getNumberOfSubscribers());
            assertEquals(Integer.valueOf(60), each.getNumberOfPost());
            assertNull(each.getOthersLikesOnUserPost());
            // Zero is stored as 0, not dropped as missing.
            assertEquals(Integer.valueOf(0), each.getOthersLikesOnUserComment());
            assertEquals(UPDATED, each.getUpdateDateTime());
        }
        assertTrue(ids(FacebookProfileMetaInfo.fetchThemAll(TOKEN)).contains("fb-counts"));
        assertTrue(ids(VkontakteProfileMetaInfo.fetchThemAll(TOKEN)).contains("vk-counts"));

        FacebookProfileMetaInfo.deleteItems(List.of(facebook), TOKEN);
        VkontakteProfileMetaInfo.deleteItems(List.of(vkontakte), TOKEN);
        assertNull(FacebookProfileMetaInfo.fetchById("fb-counts", TOKEN));
        assertNull(VkontakteProfileMetaInfo.fetchById("vk-counts", TOKEN));
        // The deleted row is gone from the full scan as well as from fetchById.
        assertFalse(ids(FacebookProfileMetaInfo.fetchThemAll(TOKEN)).contains("fb-counts"));
    }

    /**
     * Compared without a tolerance, so each stored score must equal the computed one exactly, with
     * no rounding on the way through storage.
     */
    private static void assertSameScores(BaseInfluence computed, BaseInfluence stored) {
        assertEquals(computed.getFriendsCumulativeProbability(), stored.getFriendsCumulativeProbability());
        assertEquals(computed.getSubscribersCumulativeProbability(), stored.getSubscribersCumulativeProbability());
        assertEquals(computed.getBreadthSubScore(), stored.getBreadthSubScore());
        assertEquals(computed.getActivitySubScore(), stored.getActivitySubScore());
        assertEquals(computed.getOthersCommentOnUserPostCumulativeProbability(), stored.getOthersCommentOnUserPostCumulativeProbability());
        assertEquals(computed.getOthersLikesOnUserPostCumulativeProbability(), stored.getOthersLikesOnUserPostCumulativeProbability());
        assertEquals(computed.getOthersLikesOnUserCommentCumulativeProbability(), stored.getOthersLikesOnUserCommentCumulativeProbability());
        assertEquals(computed.getAuthoritySubScore(), stored.getAuthoritySubScore());
        assertEquals(computed.getDnaInfluence(), stored.getDnaInfluence());
    }

    @Test
    public void influenceComputedFromStoredCountsRoundTripsAndIsDeleted() {
        FacebookProfileMetaInfo.createOrUpdate(new FacebookProfileMetaInfo("fb-score", 420, 35, 60, 4, 25, 0, UPDATED, "test-app"), TOKEN);
        VkontakteProfileMetaInfo.createOrUpdate(new VkontakteProfileMetaInfo("vk-score", 420, 35, 60, 4, 25, 0, UPDATED, "test-app"), TOKEN);
        // Counts are fetched back before the calculation, so the scores come from stored values;
        // save returns the entity used below for comparison and deletion.
        FacebookInfluenceEntity facebook = FacebookInfluenceEntity.save(NetworksScoreCalculator.calculateFbInfluence(
                FacebookProfileMetaInfo.fetchById("fb-score", TOKEN), new FacebookFormulaArgumentsEntity(250, 3, 1, 20, 4, 1, 40, 3, 1,
                        3, 2.5, 1, 15, 3, 1, 5, 3, 1, 0.5, 0.5, 0.4, 0.3, 0.3, 0.3, 0.3, 0.4), TOKEN), TOKEN);
        VkontakteInfluenceEntity vkontakte = VkontakteInfluenceEntity.save(NetworksScoreCalculator.calculateVkInfluence(
                VkontakteProfileMetaInfo.fetchById("vk-score", TOKEN), new VkontakteFormulaArgumentsEntity(250, 3, 1, 20, 4, 1, 40, 3, 1,
                        3, 2.5, 1, 15, 3, 1, 5, 3, 1, 0.5, 0.5, 0.4, 0.3, 0.3, 0.3, 0.3, 0.4), TOKEN), TOKEN);
        assertSameScores(facebook, FacebookInfluenceEntity.fetchById("fb-score", TOKEN));
        assertSameScores(vkontakte, VkontakteInfluenceEntity.fetchById("vk-score", TOKEN));
        assertTrue(ids(FacebookInfluenceEntity.fetchThemAll(TOKEN)).contains("fb-score"));
        assertTrue(ids(VkontakteInfluenceEntity.fetchThemAll(TOKEN)).contains("vk-score"));

        // Deleting by the saved entities removes the rows that fetchById and the scan would find.
        FacebookInfluenceEntity.deleteItems(List.of(facebook), TOKEN);
        VkontakteInfluenceEntity.deleteItems(List.of(vkontakte), TOKEN);
        assertNull(FacebookInfluenceEntity.fetchById("fb-score", TOKEN));
        assertNull(VkontakteInfluenceEntity.fetchById("vk-score", TOKEN));
        assertFalse(ids(VkontakteInfluenceEntity.fetchThemAll(TOKEN)).contains("vk-score"));
    }
}

/*
 * Checks that the Facebook and VK calculators turn one fixed set of counts and formula arguments
 * into the same percentiles, sub-scores and final influence. Each test passes its counts,
 * arguments and TOKEN to its calculator, then hands the result to assertScores, so both networks
 * are held to one set of expected numbers.
 */
package calculator;

import static org.junit.Assert.assertEquals;

import db.model.base.BaseInfluence;
import db.model.fb.FacebookFormulaArgumentsEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.vk.VkontakteFormulaArgumentsEntity;
import db.model.vk.VkontakteProfileMetaInfo;

import identity.Token;

import org.junit.Test;

/**
 * Each count sits on its curve where the percentile is known: at the mean 0.5, one deviation above
 * 0.8413, one below 0.1587. Counts below 1 take their substitute, which equals the mean.
 */
public class NetworksScoreCalculatorTest {

    private static final Token TOKEN = new Token("tester", "test-app");
    private static final double E = Math.E;
    /**
     * ABOVE and BELOW are the standard normal cumulative probabilities at plus and minus one,
     * about 0.8413 and 0.1587, and they sum to 1.
     */
    private static final double ABOVE = 0.8413447460685429;
    private static final double BELOW = 0.15865525393145707;

    /**
     * Tolerance 1e-9 absorbs floating-point rounding; the account and application must come
     * through unchanged from the counts and the token.
     */
    private static void assertScores(BaseInfluence influence) {
        assertEquals("acc", influence.getAccountId());
        assertEquals("test-app", influence.getApplication());
        assertEquals(0.5, influence.getFriendsCumulativeProbability(), 1e-9);
        assertEquals(0.5, influence.getSubscribersCumulativeProbability(), 1e-9);
        assertEquals(0.5, influence.getBreadthSubScore(), 1e-9);
        assertEquals(ABOVE, influence.getActivitySubScore(), 1e-9);
        assertEquals(BELOW, influence.getOthersCommentOnUserPostCumulativeProbability(), 1e-9);
        assertEquals(0.5, influence.getOthersLikesOnUserPostCumulativeProbability(), 1e-9);
        assertEquals(0.5, influence.getOthersLikesOnUserCommentCumulativeProbability(), 1e-9);
        // Weighted sum of the three engagement percentiles: 0.2 × 0.15866 + 0.3 × 0.5 + 0.5 × 0.5
        // ≈ 0.43173.
        double authority = 0.2 * BELOW + 0.3 * 0.5 + 0.5 * 0.5;
        assertEquals(authority, influence.getAuthoritySubScore(), 1e-9);
        // Breadth 0.5 scales to 50, so the expected influence is 0.3 × 50 + 0.3 × 84.134 + 0.4 ×
        // 43.173 ≈ 15 + 25.240 + 17.269 ≈ 57.510.
        assertEquals(0.3 * 50 + 0.3 * ABOVE * 100 + 0.4 * authority * 100, influence.getDnaInfluence(), 1e-9);
    }

    @Test
    public void facebookPercentilesSubstitutesAndWeights() {
        // Friends 0 and likes on comments -1 are the counts below 1 here, which is why the friends
        // and likes-on-comment percentiles are expected at 0.5.
        FacebookProfileMetaInfo counts = new FacebookProfileMetaInfo("acc", 0, 50, 100, 10, 30, -1, null, "test-app");
        FacebookFormulaArgumentsEntity arguments = new FacebookFormulaArgumentsEntity(100, E, 100, 50, E, 1, 100 / E, E, 1,
                10 * E, E, 1, 30, E, 1, 8, E, 8, 0.6, 0.4, 0.2, 0.3, 0.5, 0.3, 0.3, 0.4);
        assertScores(NetworksScoreCalculator.calculateFbInfluence(counts, arguments, TOKEN));
    }

    @Test
    public void vkontaktePercentilesSubstitutesAndWeights() {
        VkontakteProfileMetaInfo counts = new VkontakteProfileMetaInfo("acc", 0, 50, 100, 10, 30, -1, null, "test-app");
        VkontakteFormulaArgumentsEntity arguments = new VkontakteFormulaArgumentsEntity(100, E, 100, 50, E, 1, 100 / E, E, 1,
                10 * E, E, 1, 30, E, 1, 8, E, 8, 0.6, 0.4, 0.2, 0.3, 0.5, 0.3, 0.3, 0.4);
        assertScores(NetworksScoreCalculator.calculateVkInfluence(counts, arguments, TOKEN));
    }
}

/*
 * Turns a user's social-network activity counts into an influence score, once for Facebook
 * profiles and once for VKontakte profiles, with the same steps in both. Each raw count is first
 * floored by a configured substitute when it is below 1. It is then ranked as a cumulative
 * probability under a log-normal distribution whose median and spread come from the
 * formula-arguments entity. Those probabilities are combined by configured weights into breadth,
 * activity and authority sub-scores, which are scaled by 100 and weighted again into one final
 * value. No state is kept between calls: every distribution is built anew from the arguments, and
 * the results go back in a new entity with the account id and the token's source application.
 */
package calculator;

import db.model.fb.FacebookFormulaArgumentsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;
import db.model.vk.VkontakteFormulaArgumentsEntity;
import db.model.vk.VkontakteInfluenceEntity;
import db.model.vk.VkontakteProfileMetaInfo;

import identity.Token;

import org.apache.commons.math3.distribution.LogNormalDistribution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods and a static logger, so nothing is instantiated, and the two methods
 * share nothing but the logger.
 */
public class NetworksScoreCalculator {

    private static final Logger logger = LoggerFactory.getLogger(NetworksScoreCalculator.class);

    /**
     * Reads from the profile the counts of friends, subscribers, posts, comments received, likes
     * received on posts and likes received on comments. Each mean, standard deviation, zero
     * substitute and weight comes from the arguments, and the token is used only for its source
     * application. A null profile, arguments or token ends in a NullPointerException at its first
     * use.
     */
    public static FacebookInfluenceEntity calculateFbInfluence(FacebookProfileMetaInfo facebookProfileMetaInfo, FacebookFormulaArgumentsEntity arguments, Token token) {

        logger.debug("calculateFbInfluence : start");

// breadthSubScore is average of friend and subscrbers percentile which calculates with formula : %P(friend)*(kf1) + %P(subscribers)*(kf2)

        double numberOfFriends = facebookProfileMetaInfo.getNumberOfFriends() < 1? arguments.getFriendsInsteadZero() : facebookProfileMetaInfo.getNumberOfFriends();
        // Commons Math takes the log-normal scale and shape, so passing the logs of the configured
        // mean and standard deviation makes the configured mean the median: a count equal to
        // getFriendsMean() gets cumulative probability 0.5. The shape must be strictly positive,
        // so a configured standard deviation of 1 or less makes this constructor throw.
        LogNormalDistribution friendLogNormalDistribution = new LogNormalDistribution(Math.log(arguments.getFriendsMean()), Math.log(arguments.getFriendsStandartDeviation()));
        logger.debug("calculateFbInfluence : numberOfFriends : " + numberOfFriends);

        // A count below 1 is replaced by the configured substitute; without it the distribution
        // gives probability 0 for any count of 0 or less, and the profile would sit at the very
        // bottom of this factor.
        double numberOfSubscribers = facebookProfileMetaInfo.getNumberOfSubscribers() < 1? arguments.getSubscribersInsteadZero() : facebookProfileMetaInfo.getNumberOfSubscribers();
        LogNormalDistribution subscribersLogNormalDistribution = new LogNormalDistribution(Math.log(arguments.getSubscribersMean()), Math.log(arguments.getSubscribersStandartDeviation()));
        logger.debug("calculateFbInfluence : numberOfSubscribers : " + numberOfSubscribers);

        // Each probability lies between 0 and 1; for example, with a friends median of 200, a
        // profile with 200 friends gets 0.5 and any larger count gets more than 0.5.
        double friendsCumulativeProbability = friendLogNormalDistribution.cumulativeProbability(numberOfFriends);
        double subscribersCumulativeProbability = subscribersLogNormalDistribution.cumulativeProbability(numberOfSubscribers);

        // The weights are applied as given and not normalised, so the sub-score stays within 0..1
        // only if they add to 1. With weights 0.5 and 0.5 and probabilities 0.5 and 0.9,
        // breadthSubScore is 0.25 + 0.45 = 0.7.
        double breadthSubScore = arguments.getKfBreadthSubScoreFriends()*friendsCumulativeProbability + arguments.getKfBreadthSubScoreSubscribers()*subscribersCumulativeProbability;

        logger.debug("calculateFbInfluence : friendsCumulativeProbability : " + friendsCumulativeProbability);
        logger.debug("calculateFbInfluence : subscribersCumulativeProbability : " + subscribersCumulativeProbability);
        logger.debug("calculateFbInfluence : breadthSubScore : " + breadthSubScore);

// activitySubScore is percentile of number of post form user

        double numberOfPost = facebookProfileMetaInfo.getNumberOfPost() < 1? arguments.getPostsInsteadZero(): facebookProfileMetaInfo.getNumberOfPost();
        logger.debug("calculateFbInfluence : numberOfPost : " + numberOfPost);
        LogNormalDistribution numberOfPostLogNormalDistribution = new LogNormalDistribution(Math.log(arguments.getPostsMean()), Math.log(arguments.getPostsStandartDeviation()));
        // Activity has a single factor and no weight, so the post-count probability is the
        // sub-score itself.
        double activitySubScore = numberOfPostLogNormalDistribution.cumulativeProbability(numberOfPost);
        logger.debug("calculateFbInfluence : activityScore : " + activitySubScore);

// authoritySubScore is average of 3 percentile:
// 1) Percentile of average # of other user’s comments on the user post
// 2) Percentile of average # of other user’s likes on the user post
// 3) Percentile o average # of others liked on user comments
// authoritySubScore = %P(otherPost)*(kf1) + %P(otherLikesPost)*(kf2) + %P(otherLikesComment)*(kf3)

        double othersCommentOnUserPost = facebookProfileMetaInfo.getOthersCommentOnUserPost() < 1?
                arguments.getOtherCommentsUserPostsInsteadZero() : facebookProfileMetaInfo.getOthersCommentOnUserPost();

        // Each authority count is floored separately, so a zero in one of them does not change the
        // other two.
        double othersLikesOnUserPost = facebookProfileMetaInfo.getOthersLikesOnUserPost() < 1?
                arguments.getOtherLikesUserPostsInsteadZero() : facebookProfileMetaInfo.getOthersLikesOnUserPost();

        double othersLikesOnUserComment = facebookProfileMetaInfo.getOthersLikesOnUserComment() < 1?
                arguments.getOtherLikesUsersCommentsInsteadZero() : facebookProfileMetaInfo.getOthersLikesOnUserComment();

        // Each authority factor has its own median and spread, so the same raw number can rank
        // differently as a comment count and as a like count.
        LogNormalDistribution othersCommentOnUserPostLogNormalDistribution =
                new LogNormalDistribution(Math.log(arguments.getOtherCommentsOnUserPostMean()), Math.log(arguments.getOtherCommentsOnUserPostStandartDeviation()));

        LogNormalDistribution othersLikesOnUserPostLogNormalDistribution =
                new LogNormalDistribution(Math.log(arguments.getOtherLikesOnUserPostMean()), Math.log(arguments.getOtherLikesOnUserPostStandartDeviation()));

        LogNormalDistribution othersLikesOnUserCommentLogNormalDistribution =
                new LogNormalDistribution(Math.log(arguments.getOtherLikesOnUserCommentsMean()), Math.log(arguments.getOtherLikesOnUserCommentsStandartDeviation()));

        logger.debug("calculateFbInfluence : othersLikesOnUserPost : " + othersLikesOnUserPost);
        logger.debug("calculateFbInfluence : othersCommentOnUserPost : " + othersCommentOnUserPost);
        logger.debug("calculateFbInfluence : othersLikesOnUserComment : " + othersLikesOnUserComment);

        double othersCommentOnUserPostCumulativeProbability = othersCommentOnUserPostLogNormalDistribution.cumulativeProbability(othersCommentOnUserPost);
        double othersLikesOnUserPostCumulativeProbability = othersLikesOnUserPostLogNormalDistribution.cumulativeProbability(othersLikesOnUserPost);
        double othersLikesOnUserCommentCumulativeProbability = othersLikesOnUserCommentLogNormalDistribution.cumulativeProbability(othersLikesOnUserComment);

        // For example, weights 0.4, 0.4 and 0.2 with probabilities 0.5, 0.75 and 0.5 give 0.2 +
        // 0.3 + 0.1 = 0.6.
        double authoritySubScore = arguments.getKfAuthoritySubScoreOthersCommentOnUserPost() * othersCommentOnUserPostCumulativeProbability +
                arguments.getKfAuthoritySubScoreOthersLikesOnUserPost() * othersLikesOnUserPostCumulativeProbability + arguments.getKfAuthoritySubScoreOthersLikesOnUserComment() *
                othersLikesOnUserCommentCumulativeProbability;

        logger.debug("calculateFbInfluence : othersCommentOnUserPostCumulativeProbability : " + othersCommentOnUserPostCumulativeProbability);
        logger.debug("calculateFbInfluence : othersLikesOnUserPostCumulativeProbability : " + othersLikesOnUserPostCumulativeProbability);
        logger.debug("calculateFbInfluence : othersLikesOnUserCommentCumulativeProbability : " + othersLikesOnUserCommentCumulativeProbability);
        logger.debug("calculateFbInfluence : authoritySubScore : " + authoritySubScore);

// dnaInfluence is the weighted sum of the three sub-scores scaled to 100, weights taken from the formula arguments

        double dnaInfluence = arguments.getKfFinalBreadthSubScore() *(breadthSubScore*100) + arguments.getKfFinalActivitySubScore() *(activitySubScore* 100) +
                arguments.getKfFinalAuthoritySubScore() *(authoritySubScore * 100);

        logger.debug("calculateFbInfluence : Calculate dnaInfluence using : 0.3 * (breadthSubScore * 100) + 0.3 * (activitySubScore * 100) + 0.4 * (authoritySubScore * 100)");
        // With final weights 0.3, 0.3 and 0.4 and sub-scores 0.7, 0.5 and 0.6, dnaInfluence is 21
        // + 15 + 24 = 60. When the sub-score weights and the final weights each add to 1, the
        // value stays between 0 and 100.
        logger.debug("calculateFbInfluence : dnaInfluence : " + dnaInfluence);

        // The constructor arguments are positional: account id, the two breadth probabilities,
        // breadth, activity, the three authority probabilities, authority, the final score and the
        // source application. The raw counts and substitutes are not stored.
        return new FacebookInfluenceEntity(facebookProfileMetaInfo.getAccountId(), friendsCumulativeProbability, subscribersCumulativeProbability, breadthSubScore, activitySubScore,
                othersCommentOnUserPostCumulativeProbability, othersLikesOnUserPostCumulativeProbability, othersLikesOnUserCommentCumulativeProbability,authoritySubScore, dnaInfluence,
                token.getSourceApplication());
    }

    /**
     * Runs the same steps as calculateFbInfluence on the VKontakte profile with its own formula
     * arguments, so medians, spreads, substitutes and weights can differ per network. A change to
     * one method's formula is not picked up by the other.
     */
    public static VkontakteInfluenceEntity calculateVkInfluence(VkontakteProfileMetaInfo vkontakteProfileMetaInfo, VkontakteFormulaArgumentsEntity arguments, Token token) {

        logger.debug("calculateVkInfluence : start");

// breadthSubScore is average of friend and subscrbers percentile which calculates with formula : %P(friend)*(kf1) + %P(subscribers)*(kf2)

        double numberOfFriends = vkontakteProfileMetaInfo.getNumberOfFriends() < 1? arguments.getFriendsInsteadZero() : vkontakteProfileMetaInfo.getNumberOfFriends();
        // As on Facebook, the configured standard deviation must exceed 1 so its log is a positive
        // shape, and the configured mean becomes the median.
        LogNormalDistribution friendLogNormalDistribution = new LogNormalDistribution(Math.log(arguments.getFriendsMean()), Math.log(arguments.getFriendsStandartDeviation()));
        logger.debug("calculateVkInfluence : numberOfFriends : " + numberOfFriends);

        // A subscribers count of 0 is ranked as if it were the configured substitute, just as the
        // friends count above.
        double numberOfSubscribers = vkontakteProfileMetaInfo.getNumberOfSubscribers() < 1? arguments.getSubscribersInsteadZero() : vkontakteProfileMetaInfo.getNumberOfSubscribers();
        LogNormalDistribution subscribersLogNormalDistribution = new LogNormalDistribution(Math.log(arguments.getSubscribersMean()), Math.log(arguments.getSubscribersStandartDeviation()));
        logger.debug("calculateVkInfluence : numberOfSubscribers : " + numberOfSubscribers);

        double friendsCumulativeProbability = friendLogNormalDistribution.cumulativeProbability(numberOfFriends);
        double subscribersCumulativeProbability = subscribersLogNormalDistribution.cumulativeProbability(numberOfSubscribers);

        // For example, weights 0.6 and 0.4 on probabilities 0.5 and 1.0 give 0.3 + 0.4 = 0.7.
        double breadthSubScore = arguments.getKfBreadthSubScoreFriends()*friendsCumulativeProbability + arguments.getKfBreadthSubScoreSubscribers()*subscribersCumulativeProbability;

        logger.debug("calculateVkInfluence : friendsCumulativeProbability : " + friendsCumulativeProbability);
        logger.debug("calculateVkInfluence : subscribersCumulativeProbability : " + subscribersCumulativeProbability);
        logger.debug("calculateVkInfluence : breadthSubScore : " + breadthSubScore);

// activitySubScore is percentile of number of post form user

        double numberOfPost = vkontakteProfileMetaInfo.getNumberOfPost() < 1? arguments.getPostsInsteadZero(): vkontakteProfileMetaInfo.getNumberOfPost();
        logger.debug("calculateVkInfluence : numberOfPost : " + numberOfPost);
        LogNormalDistribution numberOfPostLogNormalDistribution = new LogNormalDistribution(Math.log(arguments.getPostsMean()), Math.log(arguments.getPostsStandartDeviation()));
        // As on Facebook, the post-count probability is used unchanged as the activity sub-score.
        double activitySubScore = numberOfPostLogNormalDistribution.cumulativeProbability(numberOfPost);
        logger.debug("calculateVkInfluence : activityScore : " + activitySubScore);

// authoritySubScore is average of 3 percentile:
// 1) Percentile of average # of other user’s comments on the user post
// 2) Percentile of average # of other user’s likes on the user post
// 3) Percentile o average # of others liked on user comments
// authoritySubScore = %P(otherPost)*(kf1) + %P(otherLikesPost)*(kf2) + %P(otherLikesComment)*(kf3)

        double othersCommentOnUserPost = vkontakteProfileMetaInfo.getOthersCommentOnUserPost() < 1?
                arguments.getOtherCommentsUserPostsInsteadZero() : vkontakteProfileMetaInfo.getOthersCommentOnUserPost();

        // Each authority count is floored on its own against its own substitute from the VKontakte
        // arguments.
        double othersLikesOnUserPost = vkontakteProfileMetaInfo.getOthersLikesOnUserPost() < 1?
                arguments.getOtherLikesUserPostsInsteadZero() : vkontakteProfileMetaInfo.getOthersLikesOnUserPost();

        double othersLikesOnUserComment = vkontakteProfileMetaInfo.getOthersLikesOnUserComment() < 1?
                arguments.getOtherLikesUsersCommentsInsteadZero() : vkontakteProfileMetaInfo.getOthersLikesOnUserComment();

        LogNormalDistribution othersCommentOnUserPostLogNormalDistribution =
                new LogNormalDistribution(Math.log(arguments.getOtherCommentsOnUserPostMean()), Math.log(arguments.getOtherCommentsOnUserPostStandartDeviation()));

        LogNormalDistribution othersLikesOnUserPostLogNormalDistribution =
                new LogNormalDistribution(Math.log(arguments.getOtherLikesOnUserPostMean()), Math.log(arguments.getOtherLikesOnUserPostStandartDeviation()));

        LogNormalDistribution othersLikesOnUserCommentLogNormalDistribution =
                new LogNormalDistribution(Math.log(arguments.getOtherLikesOnUserCommentsMean()), Math.log(arguments.getOtherLikesOnUserCommentsStandartDeviation()));

        logger.debug("calculateVkInfluence : othersLikesOnUserPost : " + othersLikesOnUserPost);
        logger.debug("calculateVkInfluence : othersCommentOnUserPost : " + othersCommentOnUserPost);
        logger.debug("calculateVkInfluence : othersLikesOnUserComment : " + othersLikesOnUserComment);

        // Each value is ranked under its own distribution, built just above from the VKontakte
        // means and standard deviations.
        double othersCommentOnUserPostCumulativeProbability = othersCommentOnUserPostLogNormalDistribution.cumulativeProbability(othersCommentOnUserPost);
        double othersLikesOnUserPostCumulativeProbability = othersLikesOnUserPostLogNormalDistribution.cumulativeProbability(othersLikesOnUserPost);
        double othersLikesOnUserCommentCumulativeProbability = othersLikesOnUserCommentLogNormalDistribution.cumulativeProbability(othersLikesOnUserComment);

        double authoritySubScore = arguments.getKfAuthoritySubScoreOthersCommentOnUserPost() * othersCommentOnUserPostCumulativeProbability +
                arguments.getKfAuthoritySubScoreOthersLikesOnUserPost() * othersLikesOnUserPostCumulativeProbability + arguments.getKfAuthoritySubScoreOthersLikesOnUserComment() *
                othersLikesOnUserCommentCumulativeProbability;

        logger.debug("calculateVkInfluence : othersCommentOnUserPostCumulativeProbability : " + othersCommentOnUserPostCumulativeProbability);
        logger.debug("calculateVkInfluence : othersLikesOnUserPostCumulativeProbability : " + othersLikesOnUserPostCumulativeProbability);
        logger.debug("calculateVkInfluence : othersLikesOnUserCommentCumulativeProbability : " + othersLikesOnUserCommentCumulativeProbability);
        logger.debug("calculateVkInfluence : authoritySubScore : " + authoritySubScore);

// dnaInfluence is the weighted sum of the three sub-scores scaled to 100, weights taken from the formula arguments

        double dnaInfluence = arguments.getKfFinalBreadthSubScore() *(breadthSubScore*100) + arguments.getKfFinalActivitySubScore() *(activitySubScore* 100) +
                arguments.getKfFinalAuthoritySubScore() *(authoritySubScore * 100);

        logger.debug("calculateVkInfluence : Calculate dnaInfluence using : 0.3 * (breadthSubScore * 100) + 0.3 * (activitySubScore * 100) + 0.4 * (authoritySubScore * 100)");
        // The final score is built exactly as on Facebook but from the VKontakte final weights. A
        // profile sitting at every median, with all weights adding to 1, scores 50.
        logger.debug("calculateVkInfluence : dnaInfluence : " + dnaInfluence);

        // Uses the same positional order as the Facebook entity, with the VKontakte account id and
        // the token's source application.
        return new VkontakteInfluenceEntity(vkontakteProfileMetaInfo.getAccountId(), friendsCumulativeProbability, subscribersCumulativeProbability, breadthSubScore, activitySubScore,
                othersCommentOnUserPostCumulativeProbability, othersLikesOnUserPostCumulativeProbability,
                othersLikesOnUserCommentCumulativeProbability,authoritySubScore, dnaInfluence, token.getSourceApplication());
    }
}

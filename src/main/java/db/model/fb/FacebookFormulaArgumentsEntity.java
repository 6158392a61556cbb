/*
 * Gives the influence-formula parameters a separate Facebook type with no fields or behaviour of
 * its own; its only member is a constructor that passes all 26 arguments straight to
 * BaseFormulaArguments in the same order.
 */
package db.model.fb;

import db.model.base.BaseFormulaArguments;

/**
 * All getters are inherited, so a value is read exactly as on any BaseFormulaArguments.
 */
public class FacebookFormulaArgumentsEntity extends BaseFormulaArguments {

    /**
     * Parameters follow the base order, and because most are doubles, two swapped arguments
     * compile without error.
     */
    public FacebookFormulaArgumentsEntity(double friendsMean, double friendsStandartDeviation, int friendsInsteadZero,
            double subscribersMean, double subscribersStandartDeviation, int subscribersInsteadZero, double postsMean,
            double postsStandartDeviation, int postsInsteadZero, double otherCommentsOnUserPostMean,
            double otherCommentsOnUserPostStandartDeviation, int otherCommentsUserPostsInsteadZero,
            double otherLikesOnUserPostMean, double otherLikesOnUserPostStandartDeviation,
            int otherLikesUserPostsInsteadZero, double otherLikesOnUserCommentsMean,
            double otherLikesOnUserCommentsStandartDeviation, int otherLikesUsersCommentsInsteadZero,
            double kfBreadthSubScoreFriends, double kfBreadthSubScoreSubscribers,
            double kfAuthoritySubScoreOthersCommentOnUserPost, double kfAuthoritySubScoreOthersLikesOnUserPost,
            double kfAuthoritySubScoreOthersLikesOnUserComment, double kfFinalBreadthSubScore,
            double kfFinalActivitySubScore, double kfFinalAuthoritySubScore) {
        // Each argument is forwarded by position; for example, the fourth, subscribersMean,
        // becomes the base constructor's fourth.
        super(friendsMean, friendsStandartDeviation, friendsInsteadZero, subscribersMean, subscribersStandartDeviation,
                subscribersInsteadZero, postsMean, postsStandartDeviation, postsInsteadZero,
                otherCommentsOnUserPostMean, otherCommentsOnUserPostStandartDeviation,
                otherCommentsUserPostsInsteadZero, otherLikesOnUserPostMean, otherLikesOnUserPostStandartDeviation,
                otherLikesUserPostsInsteadZero, otherLikesOnUserCommentsMean, otherLikesOnUserCommentsStandartDeviation,
                otherLikesUsersCommentsInsteadZero, kfBreadthSubScoreFriends, kfBreadthSubScoreSubscribers,
                kfAuthoritySubScoreOthersCommentOnUserPost, kfAuthoritySubScoreOthersLikesOnUserPost,
                kfAuthoritySubScoreOthersLikesOnUserComment, kfFinalBreadthSubScore, kfFinalActivitySubScore,
                kfFinalAuthoritySubScore);
    }
}

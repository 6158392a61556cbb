/*
 * Holds one set of influence-formula parameters as 26 values fixed in the constructor and only
 * read back through getters. Nothing here computes the formula. The two network subclasses add
 * only a constructor that forwards the same 26 arguments in the same order. This makes the base
 * constructor's parameter order the contract that every caller and subclass must follow.
 */
package db.model.base;

/**
 * The arguments of the influence formula for one network: for each count the mean and standard
 * deviation of its log-normal curve and the whole count used instead of a count below 1, then the
 * weights of the sub-scores and of the final score.
 */
public class BaseFormulaArguments {

    /**
     * The first of six triples laid out alike: a double mean, a double deviation and an int. The
     * int stays an int, so a fractional replacement cannot be stored.
     */
    private double friendsMean;
    private double friendsStandartDeviation;
    private int friendsInsteadZero;
    /**
     * No field is checked, so a zero or negative deviation, or a negative replacement count, is
     * stored exactly as given.
     */
    private double subscribersMean;
    private double subscribersStandartDeviation;
    private int subscribersInsteadZero;
    private double postsMean;
    private double postsStandartDeviation;
    private int postsInsteadZero;
    private double otherCommentsOnUserPostMean;
    private double otherCommentsOnUserPostStandartDeviation;
    private int otherCommentsUserPostsInsteadZero;
    private double otherLikesOnUserPostMean;
    private double otherLikesOnUserPostStandartDeviation;
    private int otherLikesUserPostsInsteadZero;
    private double otherLikesOnUserCommentsMean;
    private double otherLikesOnUserCommentsStandartDeviation;
    private int otherLikesUsersCommentsInsteadZero;
    /**
     * Five kf values: two for the friends and subscribers counts, then three for comments on
     * posts, likes on posts and likes on comments. Nothing here checks that they add up to any
     * total.
     */
    private double kfBreadthSubScoreFriends;
    private double kfBreadthSubScoreSubscribers;
    private double kfAuthoritySubScoreOthersCommentOnUserPost;
    private double kfAuthoritySubScoreOthersLikesOnUserPost;
    private double kfAuthoritySubScoreOthersLikesOnUserComment;
    /**
     * The three final kf values are the only ones not paired by name with a single count triple.
     */
    private double kfFinalBreadthSubScore;
    private double kfFinalActivitySubScore;
    private double kfFinalAuthoritySubScore;

    /**
     * Arguments are positional and mostly doubles, so swapping two of them, such as a mean and its
     * deviation, compiles and silently changes results. The order is each triple as mean,
     * deviation, int, then the five kf values, then the three final kf values.
     */
    public BaseFormulaArguments(double friendsMean,
                                double friendsStandartDeviation,
                                int friendsInsteadZero,
                                double subscribersMean,
                                double subscribersStandartDeviation,
                                int subscribersInsteadZero,
                                double postsMean,
                                double postsStandartDeviation,
                                int postsInsteadZero,
                                double otherCommentsOnUserPostMean,
                                double otherCommentsOnUserPostStandartDeviation,
                                int otherCommentsUserPostsInsteadZero,
                                double otherLikesOnUserPostMean,
                                double otherLikesOnUserPostStandartDeviation,
                                int otherLikesUserPostsInsteadZero,
                                double otherLikesOnUserCommentsMean,
                                double otherLikesOnUserCommentsStandartDeviation,
                                int otherLikesUsersCommentsInsteadZero,
                                double kfBreadthSubScoreFriends,
                                double kfBreadthSubScoreSubscribers,
                                double kfAuthoritySubScoreOthersCommentOnUserPost,
                                double kfAuthoritySubScoreOthersLikesOnUserPost,
                                double kfAuthoritySubScoreOthersLikesOnUserComment,
                                double kfFinalBreadthSubScore,
                                double kfFinalActivitySubScore,
                                double kfFinalAuthoritySubScore) {
        // Each parameter is copied to the field of the same name. There are no setters, so the
        // values stay as constructed for the object's whole life.
        this.friendsMean = friendsMean;
        this.friendsStandartDeviation = friendsStandartDeviation;
        this.friendsInsteadZero = friendsInsteadZero;
        this.subscribersMean = subscribersMean;
        this.subscribersStandartDeviation = subscribersStandartDeviation;
        this.subscribersInsteadZero = subscribersInsteadZero;
        this.postsMean = postsMean;
        this.postsStandartDeviation = postsStandartDeviation;
        this.postsInsteadZero = postsInsteadZero;
        this.otherCommentsOnUserPostMean = otherCommentsOnUserPostMean;
        this.otherCommentsOnUserPostStandartDeviation = otherCommentsOnUserPostStandartDeviation;
        this.otherCommentsUserPostsInsteadZero = otherCommentsUserPostsInsteadZero;
        this.otherLikesOnUserPostMean = otherLikesOnUserPostMean;
        this.otherLikesOnUserPostStandartDeviation = otherLikesOnUserPostStandartDeviation;
        this.otherLikesUserPostsInsteadZero = otherLikesUserPostsInsteadZero;
        this.otherLikesOnUserCommentsMean = otherLikesOnUserCommentsMean;
        this.otherLikesOnUserCommentsStandartDeviation = otherLikesOnUserCommentsStandartDeviation;
        this.otherLikesUsersCommentsInsteadZero = otherLikesUsersCommentsInsteadZero;
        this.kfBreadthSubScoreFriends = kfBreadthSubScoreFriends;
        this.kfBreadthSubScoreSubscribers = kfBreadthSubScoreSubscribers;
        this.kfAuthoritySubScoreOthersCommentOnUserPost = kfAuthoritySubScoreOthersCommentOnUserPost;
        this.kfAuthoritySubScoreOthersLikesOnUserPost = kfAuthoritySubScoreOthersLikesOnUserPost;
        this.kfAuthoritySubScoreOthersLikesOnUserComment = kfAuthoritySubScoreOthersLikesOnUserComment;
        this.kfFinalBreadthSubScore = kfFinalBreadthSubScore;
        this.kfFinalActivitySubScore = kfFinalActivitySubScore;
        this.kfFinalAuthoritySubScore = kfFinalAuthoritySubScore;
    }

    /**
     * Every getter returns its stored primitive unchanged, with no defaulting or rounding.
     */
    public double getFriendsMean() {
        return friendsMean;
    }

    public double getFriendsStandartDeviation() {
        return friendsStandartDeviation;
    }

    /**
     * The replacement counts come back as int; for example, friendsInsteadZero 1 is returned as
     * int 1, and any widening to double happens in the caller's arithmetic.
     */
    public int getFriendsInsteadZero() {
        return friendsInsteadZero;
    }

    public double getSubscribersMean() {
        return subscribersMean;
    }

    public double getSubscribersStandartDeviation() {
        return subscribersStandartDeviation;
    }

    public int getSubscribersInsteadZero() {
        return subscribersInsteadZero;
    }

    public double getPostsMean() {
        return postsMean;
    }

    public double getPostsStandartDeviation() {
        return postsStandartDeviation;
    }

    public int getPostsInsteadZero() {
        return postsInsteadZero;
    }

    public double getOtherCommentsOnUserPostMean() {
        return otherCommentsOnUserPostMean;
    }

    public double getOtherCommentsOnUserPostStandartDeviation() {
        return otherCommentsOnUserPostStandartDeviation;
    }

    public int getOtherCommentsUserPostsInsteadZero() {
        return otherCommentsUserPostsInsteadZero;
    }

    public double getOtherLikesOnUserPostMean() {
        return otherLikesOnUserPostMean;
    }

    public double getOtherLikesOnUserPostStandartDeviation() {
        return otherLikesOnUserPostStandartDeviation;
    }

    public int getOtherLikesUserPostsInsteadZero() {
        return otherLikesUserPostsInsteadZero;
    }

    public double getOtherLikesOnUserCommentsMean() {
        return otherLikesOnUserCommentsMean;
    }

    public double getOtherLikesOnUserCommentsStandartDeviation() {
        return otherLikesOnUserCommentsStandartDeviation;
    }

    public int getOtherLikesUsersCommentsInsteadZero() {
        return otherLikesUsersCommentsInsteadZero;
    }

    /**
     * The kf getters return the weights as stored, so a caller that needs them to add up to a
     * total must check that itself.
     */
    public double getKfBreadthSubScoreFriends() {
        return kfBreadthSubScoreFriends;
    }

    public double getKfBreadthSubScoreSubscribers() {
        return kfBreadthSubScoreSubscribers;
    }

    public double getKfAuthoritySubScoreOthersCommentOnUserPost() {
        return kfAuthoritySubScoreOthersCommentOnUserPost;
    }

    public double getKfAuthoritySubScoreOthersLikesOnUserPost() {
        return kfAuthoritySubScoreOthersLikesOnUserPost;
    }

    public double getKfAuthoritySubScoreOthersLikesOnUserComment() {
        return kfAuthoritySubScoreOthersLikesOnUserComment;
    }

    public double getKfFinalBreadthSubScore() {
        return kfFinalBreadthSubScore;
    }

    public double getKfFinalActivitySubScore() {
        return kfFinalActivitySubScore;
    }

    public double getKfFinalAuthoritySubScore() {
        return kfFinalAuthoritySubScore;
    }
}

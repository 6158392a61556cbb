/*
 * A single `main` builds all state under one Token and passes its source application to each
 * entity it constructs. The steps depend on one another in order. Tables come first, then the DNA
 * profile and its Facebook link. The counts are stored and read back before scoring, and the
 * influence is saved and fetched before the DNA profile takes its rounded score.
 */
package example;

import calculator.NetworksScoreCalculator;

import constants.SocialNetworks;

import db.dynamo.manage.Dynamo;
import db.model.DnaUserProfileEntity;
import db.model.fb.FacebookFormulaArgumentsEntity;
import db.model.fb.FacebookInfluenceEntity;
import db.model.fb.FacebookProfileMetaInfo;

import identity.Token;

import java.util.HashSet;

import org.joda.time.LocalDateTime;

/**
 * What a caller of the library does: set up the tables, create a DNA account with a Facebook
 * account, store that account's counts, score them and keep the rounded score on the DNA account.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Token token = new Token("example-account", "example-app");
        // Every later call reads or writes these tables, so they must exist first.
        Dynamo.createTables(token);

        String dnaId = "example-dna";
        String fbId = "example-fb";
        DnaUserProfileEntity.create(new DnaUserProfileEntity(dnaId, "Ann Lee", "female", "en_US", "ann@example.com", null, null,
                null, null, null, null, null, null, LocalDateTime.now(), new HashSet<>(), SocialNetworks.Facebook,
                token.getSourceApplication()), token);
        // Links the Facebook account id to the DNA profile created just above.
        DnaUserProfileEntity.attachFbAccount(dnaId, fbId, LocalDateTime.now(), token);

        FacebookProfileMetaInfo.createOrUpdate(new FacebookProfileMetaInfo(fbId, 420, 35, 60, 4, 25, 0, LocalDateTime.now(),
                token.getSourceApplication()), token);
        // Scoring uses the counts as read back from the table, not the object that was written.
        FacebookProfileMetaInfo counts = FacebookProfileMetaInfo.fetchById(fbId, token);
        System.out.println("Counts read back: friends " + counts.getNumberOfFriends() + ", subscribers " + counts.getNumberOfSubscribers()
                + ", posts " + counts.getNumberOfPost() + ", comments on posts " + counts.getOthersCommentOnUserPost()
                + ", likes on posts " + counts.getOthersLikesOnUserPost() + ", likes on comments " + counts.getOthersLikesOnUserComment());

        FacebookFormulaArgumentsEntity arguments = new FacebookFormulaArgumentsEntity(250, 3, 1, 20, 4, 1, 40, 3, 1,
                3, 2.5, 1, 15, 3, 1, 5, 3, 1, 0.5, 0.5, 0.4, 0.3, 0.3, 0.3, 0.3, 0.4);
        // `calculateFbInfluence` returns an entity that is saved and then fetched by the Facebook
        // id, so the printed scores are the stored ones.
        FacebookInfluenceEntity.save(NetworksScoreCalculator.calculateFbInfluence(counts, arguments, token), token);
        FacebookInfluenceEntity influence = FacebookInfluenceEntity.fetchById(fbId, token);
        System.out.println("Influence read back: breadth " + influence.getBreadthSubScore() + ", activity " + influence.getActivitySubScore()
                + ", authority " + influence.getAuthoritySubScore() + ", score " + influence.getDnaInfluence());

        // `Math.round` rounds half up, so a score of 12.5 is stored as 13 and 12.4 as 12.
        DnaUserProfileEntity.updateInfluence(dnaId, Math.round(influence.getDnaInfluence()), token);
        System.out.println("DNA account read back: " + DnaUserProfileEntity.fetchById(dnaId, token));
    }
}

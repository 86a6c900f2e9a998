package com.dallenix.util.constraints;

/**
 * The result of a unification: on success the unifying set and its score, on conflict the
 * constraint that could not be unified and the set it failed against, with score -1.
 */
public class Unifier {

    private ConstraintSet unifyingSet;
    private ConstraintSet nonUnifyingSet;
    private Constraint nonUnifiedConstraint;
    private Score score;
    private boolean successful;

    public Unifier(ConstraintSet unifyingSet, Score score, boolean successful){
	this.unifyingSet = unifyingSet;
	this.score = score;
	this.successful = successful;
    }

    public Unifier(ConstraintSet unifyingSet, int score, boolean successful){
	this(unifyingSet, new Score(score), successful);
    }

    /**
     * The conflict form: never successful.
     */
    public Unifier(Constraint nonUnifiedConstraint, ConstraintSet nonUnifyingSet, int score){
	this(null, new Score(score), false);
	this.nonUnifiedConstraint = nonUnifiedConstraint;
	this.nonUnifyingSet = nonUnifyingSet;
    }

    public boolean wasSuccessFul(){
	return successful;
    }

    public Score getScore(){
	return score;
    }

    public ConstraintSet getUnifyingSet(){
	return unifyingSet;
    }

    public ConstraintSet getNonUnifyingSet(){
	return nonUnifyingSet;
    }

    public Constraint getNonUnifiedConstraint(){
	return nonUnifiedConstraint;
    }

    public String toString(){
	return (unifyingSet == null)? "":unifyingSet.toString();
    }
}

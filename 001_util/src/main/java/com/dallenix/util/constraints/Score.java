/*
 * Immutable integer score read through getIntScore; unify uses 1 and 0.
 */
package com.dallenix.util.constraints;

public class Score
{
  private int score;

  public Score(int s)
  {
    score = s;
  }

  public int getIntScore()
  {
    return score;
  }
}

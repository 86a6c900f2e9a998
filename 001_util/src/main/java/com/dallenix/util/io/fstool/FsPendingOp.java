/*
 * Handle for an operation that finishes later; callers poll getStatus or isDone.
 */
package com.dallenix.util.io.fstool;

public interface FsPendingOp 
{
  Object close();
  String getStatus() throws Exception;
  boolean isDone();
}

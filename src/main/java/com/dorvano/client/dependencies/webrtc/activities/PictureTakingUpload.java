/*
 * Holds the arguments for one call of CustomerRoleAssistanceActivity.takeAndUploadPicture so that
 * call can be queued as a Blocks.Block and run later. The constructor only stores references.
 * execute hands them on unchanged, so both arrays stay shared with the code that built the block,
 * and a write into them by either side is seen by the other.
 */
package com.dorvano.client.dependencies.webrtc.activities;

import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.data.Blocks;

import java.lang.ref.WeakReference;

/**
 * Captures seven values so takeAndUploadPicture can run later as a Blocks.Block. execute
 * forwards them in field order to the static target.
 */
public final class PictureTakingUpload implements Blocks.Block {
  /**
   * Held weakly, so a pending block does not by itself keep the referent alive; the target
   * receives the reference, not the referent.
   */
  public final WeakReference weakSelfRef;

  public final int bufferWidth;

  public final int bufferHeight;

  /**
   * Passed by reference, so anything the target writes into this array is visible to the code that
   * built the block.
   */
  public final AsynchronousBlockOperation[] operationRef;

  public final String logTag;

  public final String logMessageInfix;

  /**
   * Shared the same way as operationRef: the target and the creator see the same array.
   */
  public final String[] urlRef;

  public PictureTakingUpload(
      WeakReference weakSelfRef, int bufferWidth, int bufferHeight, AsynchronousBlockOperation[] operationRef,
      String logTag, String logMessageInfix, String[] urlRef) {
    this.weakSelfRef = weakSelfRef;
    this.bufferWidth = bufferWidth;
    this.bufferHeight = bufferHeight;
    this.operationRef = operationRef;
    this.logTag = logTag;
    this.logMessageInfix = logMessageInfix;
    this.urlRef = urlRef;
  }

  @Override
  public final void execute() {
    // Argument order must match the static method's parameters exactly, since the types alone do
    // not tell the two ints or the Strings apart.
    CustomerRoleAssistanceActivity.takeAndUploadPicture(this.weakSelfRef, this.bufferWidth, this.bufferHeight, this.operationRef, this.logTag, this.logMessageInfix, this.urlRef);
  }
}

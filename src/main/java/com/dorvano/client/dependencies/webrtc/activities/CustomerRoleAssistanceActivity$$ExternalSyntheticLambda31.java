package com.dorvano.client.dependencies.webrtc.activities;

import com.jackfelle.jfkit.core.operations.AsynchronousBlockOperation;
import com.jackfelle.jfkit.data.Blocks;

import java.lang.ref.WeakReference;

/**
 * Captures seven values so the takePicture lambda can run later as a Blocks.Block. execute
 * forwards them in field order to the static target.
 */
public final class CustomerRoleAssistanceActivity$$ExternalSyntheticLambda31 implements Blocks.Block {
  public final /* synthetic */ WeakReference f$0;

  public final /* synthetic */ int f$1;

  public final /* synthetic */ int f$2;

  public final /* synthetic */ AsynchronousBlockOperation[] f$3;

  public final /* synthetic */ String f$4;

  public final /* synthetic */ String f$5;

  public final /* synthetic */ String[] f$6;

  public /* synthetic */ CustomerRoleAssistanceActivity$$ExternalSyntheticLambda31(
      WeakReference arg0, int arg1, int arg2, AsynchronousBlockOperation[] arg3, String arg4,
      String arg5, String[] arg6) {
    this.f$0 = arg0;
    this.f$1 = arg1;
    this.f$2 = arg2;
    this.f$3 = arg3;
    this.f$4 = arg4;
    this.f$5 = arg5;
    this.f$6 = arg6;
  }

  @Override
  public final void execute() {
    // Argument order must match the static method's parameters exactly, since the types alone do
    // not tell the two ints or the Strings apart.
    CustomerRoleAssistanceActivity._lambda$takePicture$20(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
  }
}

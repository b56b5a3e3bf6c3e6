package com.dorvano.client.dependencies.webrtc.activities;

import com.dorvano.client.dependencies.webrtc.PeerConnectionClient;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Hook;

import java.io.File;

/**
 * Deferred call into uploadScreenRecordingFile lambda 17 with nine captured values. The boolean
 * array is a shared mutable flag, so it is captured as an array rather than a boolean.
 */
public final class ExpertAssistanceActivity$$ExternalSyntheticLambda10 implements Blocks.Block {
  public final /* synthetic */ boolean[] f$0;

  public final /* synthetic */ Hook f$1;

  public final /* synthetic */ Hook f$2;

  public final /* synthetic */ String f$3;

  public final /* synthetic */ String f$4;

  public final /* synthetic */ String f$5;

  public final /* synthetic */ String f$6;

  public final /* synthetic */ File f$7;

  public final /* synthetic */ PeerConnectionClient f$8;

  public /* synthetic */ ExpertAssistanceActivity$$ExternalSyntheticLambda10(boolean[] arg0,
      Hook arg1, Hook arg2, String arg3, String arg4, String arg5, String arg6, File arg7,
      PeerConnectionClient arg8) {
    this.f$0 = arg0;
    this.f$1 = arg1;
    this.f$2 = arg2;
    this.f$3 = arg3;
    this.f$4 = arg4;
    this.f$5 = arg5;
    this.f$6 = arg6;
    this.f$7 = arg7;
    this.f$8 = arg8;
  }

  @Override
  public final void execute() {
    // Argument order must match the static target's parameters exactly, since the four Strings and
    // two Hooks cannot be told apart by type.
    ExpertAssistanceActivity._lambda$uploadScreenRecordingFile$17(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
  }
}

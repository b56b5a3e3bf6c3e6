/*
 * Packages the nine arguments of ExpertAssistanceActivity.uploadScreenRecordingInputAudioTrack so
 * the upload can be queued as a Blocks.Block and run later. The constructor stores references
 * without checks. execute passes them on unchanged, so the flag array, hooks, file and client are
 * shared with the code that queued the block.
 */
package com.dorvano.client.dependencies.webrtc.activities;

import com.dorvano.client.dependencies.webrtc.PeerConnectionClient;
import com.jackfelle.jfkit.data.Blocks;
import com.jackfelle.jfkit.data.Hook;

import java.io.File;

/**
 * Deferred call into uploadScreenRecordingInputAudioTrack with nine captured values. The boolean
 * array is a shared mutable flag, so it is captured as an array rather than a boolean.
 */
public final class ScreenRecordingInputAudioTrackUpload implements Blocks.Block {
  /**
   * Shared by reference, so a write into it by the target is seen by every holder of the same
   * array, not only this block.
   */
  public final boolean[] error;

  public final Hook uploadOpHook;

  public final Hook videoAttachmentIdHook;

  public final String logTag;

  public final String userName;

  public final String webToken;

  public final String assistanceId;

  /**
   * Passed on as is; the block never checks that the file exists and never opens it.
   */
  public final File file;

  /**
   * Only the reference is kept; the client's lifetime is managed by whoever created it.
   */
  public final PeerConnectionClient peerConnection;

  public ScreenRecordingInputAudioTrackUpload(boolean[] error,
      Hook uploadOpHook, Hook videoAttachmentIdHook, String logTag, String userName, String webToken,
      String assistanceId, File file, PeerConnectionClient peerConnection) {
    this.error = error;
    this.uploadOpHook = uploadOpHook;
    this.videoAttachmentIdHook = videoAttachmentIdHook;
    this.logTag = logTag;
    this.userName = userName;
    this.webToken = webToken;
    this.assistanceId = assistanceId;
    this.file = file;
    this.peerConnection = peerConnection;
  }

  @Override
  public final void execute() {
    // Argument order must match the static target's parameters exactly, since the four Strings and
    // two Hooks cannot be told apart by type.
    ExpertAssistanceActivity.uploadScreenRecordingInputAudioTrack(this.error, this.uploadOpHook, this.videoAttachmentIdHook, this.logTag, this.userName, this.webToken, this.assistanceId, this.file, this.peerConnection);
  }
}

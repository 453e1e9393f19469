/*
 * Lists the video codecs that the device's hardware encoders can send. For each supported codec
 * type it takes the first allowed hardware encoder. H264 gets one entry per profile the encoder
 * reports, skipping High and Constrained High unless they are enabled, and every other type gets
 * one entry with non-high-profile properties.
 */
package com.amazonaws.ivs.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

/**
 * The encoder-side twin of IVSVideoDecoderFactory: lists what the hardware encoders can send,
 * one entry per profile at its highest level.
 */
class IVSVideoEncoderFactory implements VideoEncoderFactory {
   private final boolean enableIntelVp8Encoder;
   private final boolean enableH264HighProfile;
   private final Predicate<MediaCodecInfo> codecAllowedPredicate;

   /** Encoders are opened by the native core in the shared context, so the factory only keeps the rules. */
   public IVSVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile,
         Predicate<MediaCodecInfo> codecAllowedPredicate) {
      this.enableIntelVp8Encoder = enableIntelVp8Encoder;
      this.enableH264HighProfile = enableH264HighProfile;
      this.codecAllowedPredicate = codecAllowedPredicate;
   }

   @Override
   public VideoCodecInfo[] getSupportedCodecs() {
      // REGULAR_CODECS lists the codecs suited to normal, non-tunneled and non-secure use.
      MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
      List<VideoCodecInfo> ret_val = new ArrayList<>();
      for (VideoCodecMimeType type : IVSCodecHelpers.SUPPORTED_CODEC_TYPES) {
         MediaCodecInfo info = findEncoderForType(list, type);
         if (info == null) {
            continue;
         }
         // Only H264 is split by profile; any other type adds one entry and moves on to the next
         // type.
         if (type != VideoCodecMimeType.H264) {
            ret_val.add(new VideoCodecInfo(type.name(), MediaCodecUtils.getCodecProperties(type, false /* highProfile */)));
            continue;
         }
         for (MediaCodecInfo.CodecProfileLevel mpi : IVSCodecHelpers.getSortedCodecProfiles(info.getCapabilitiesForType(type.mimeType()))) {
            // For example, with enableH264HighProfile false, an encoder that reports Baseline,
            // Main and High adds two entries, one for Baseline and one for Main.
            if (!enableH264HighProfile && (mpi.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                  || mpi.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh)) {
               continue;
            }
            ret_val.add(new VideoCodecInfo(type.name(), IVSCodecHelpers.getCodecParamsForProfileLevel(type, mpi)));
         }
      }
      return ret_val.toArray(new VideoCodecInfo[0]);
   }

   private MediaCodecInfo findEncoderForType(MediaCodecList list, VideoCodecMimeType type) {
      for (MediaCodecInfo info : list.getCodecInfos()) {
         // Walks the codecs in MediaCodecList's order, skipping null entries, decoders, codecs
         // that lack this type and software codecs.
         if (info == null || !info.isEncoder() || !MediaCodecUtils.codecSupportsType(info, type)
               || !MediaCodecUtils.isHardwareAccelerated(info)) {
            continue;
         }
         // A null predicate allows every encoder.
         if (codecAllowedPredicate != null && !codecAllowedPredicate.test(info)) {
            continue;
         }
         // Intel's VP8 encoders are left out unless asked for.
         if (type == VideoCodecMimeType.VP8 && info.getName().startsWith("OMX.Intel.") && !enableIntelVp8Encoder) {
            continue;
         }
         // Later matches are never checked, so the first allowed encoder decides which profiles
         // are reported for the type.
         return info;
      }
      // Null makes getSupportedCodecs leave this type out altogether.
      return null;
   }
}

/*
 * Lists and creates MediaCodec video decoders, preferring hardware and falling back to software.
 * getSupportedCodecs scans a fresh codec list for a hardware decoder of each supported type and
 * adds one codec entry per profile with its SDP parameters. It then adds software H.264 and VP8
 * only when no entry of that type was added. createDecoder repeats the same lookup for the
 * requested type and wraps the decoder it finds in an AndroidVideoDecoder that uses the shared EGL
 * context. All decoder selection goes through findCodecForType, which applies the allow predicate,
 * type support, colour format and hardware checks.
 */
package com.amazonaws.ivs.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A supplement of MediaCodecVideoDecoderFactory to support codec configuration.
 */
class IVSVideoDecoderFactory implements VideoDecoderFactory {
   private static final String TAG = "MediaCodecVideoDecoderFactory";
   private final EglBase.Context sharedContext;
   /**
    * May be null, which allows every codec.
    */
   private final Predicate<MediaCodecInfo> codecAllowedPredicate;

   public IVSVideoDecoderFactory(EglBase.Context eglContext, Predicate<MediaCodecInfo> codecAllowedPredicate) {
      this.sharedContext = eglContext;
      this.codecAllowedPredicate = codecAllowedPredicate;
   }

   @Override
   public VideoDecoder createDecoder(VideoCodecInfo codecInfo) {
      MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
      VideoCodecMimeType type = VideoCodecMimeType.valueOf(codecInfo.getName());
      MediaCodecInfo info = findCodecForType(list, type, false);
      if (info == null) {
         info = findCodecForType(list, type, true);
         if (info == null) {
            return null;
         }
      }

      MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type.mimeType());
      // isSupportedCodec already required a colour format from DECODER_COLOR_FORMATS, so this
      // selection finds one for the chosen decoder.
      return new AndroidVideoDecoder(new MediaCodecWrapperFactoryImpl(), info.getName(), type, MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, capabilities), sharedContext);
   }

   @Override
   public VideoCodecInfo[] getSupportedCodecs() {
      final MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
      List<VideoCodecInfo> ret_val = new ArrayList<>();
      Set<VideoCodecMimeType> addedTypes = new HashSet<>();

      for (VideoCodecMimeType type : IVSCodecHelpers.SUPPORTED_CODEC_TYPES) {
         MediaCodecInfo info = findCodecForType(list, type, false);
         if (info != null) {
            List<MediaCodecInfo.CodecProfileLevel> profileLevels = IVSCodecHelpers.getSortedCodecProfiles(info.getCapabilitiesForType(type.mimeType()));
            for (MediaCodecInfo.CodecProfileLevel mpi : profileLevels) {
               // Only H.265 profiles listed in SUPPORTED_H265_PROFILES are offered.
               if (type == VideoCodecMimeType.H265 &&
                     !Arrays.asList(IVSCodecHelpers.SUPPORTED_H265_PROFILES).contains(mpi.profile))
                  continue;
               // For hardware VP8 this runs once per VP8 profile with an empty map, and saveCodec
               // keeps only the first.
               saveCodec(ret_val, addedTypes, type, IVSCodecHelpers.getCodecParamsForProfileLevel(type, mpi));
            }
         }
      }

      // addedTypes holds every type already added, so the software pass cannot duplicate hardware entries.
      if (!addedTypes.contains(VideoCodecMimeType.H264)) {
         // If there is no hardware H264, add a software one
         VideoCodecMimeType type = VideoCodecMimeType.H264;
         MediaCodecInfo info = findCodecForType(list, type, true);
         if (info != null) {
            List<MediaCodecInfo.CodecProfileLevel> profileLevels = IVSCodecHelpers.getSortedCodecProfiles(info.getCapabilitiesForType(type.mimeType()));
            for (MediaCodecInfo.CodecProfileLevel mpi : profileLevels) {
               saveCodec(ret_val, addedTypes, type, IVSCodecHelpers.getCodecParamsForProfileLevel(type, mpi));
            }
         }
      }

      // Software VP8 uses MediaCodecUtils properties with highProfile false instead of the empty
      // map a hardware VP8 entry gets.
      if (!addedTypes.contains(VideoCodecMimeType.VP8)) {
         VideoCodecMimeType type = VideoCodecMimeType.VP8;
         MediaCodecInfo info = findCodecForType(list, type, true);
         if (info != null) {
            saveCodec(ret_val, addedTypes, type, MediaCodecUtils.getCodecProperties(type, false /* highProfile */));
         }
      }

      return ret_val.toArray(new VideoCodecInfo[0]);
   }

   /**
    * H.264 may collect several entries, one per profile, but a second VP8 entry is dropped. Every
    * saved type is recorded in addedTypes for the fallback checks.
    */
   private void saveCodec(List<VideoCodecInfo> ret_val, Set<VideoCodecMimeType> addedTypes, VideoCodecMimeType type, Map<String, String> params) {
      if (type.equals(VideoCodecMimeType.VP8) && addedTypes.contains(VideoCodecMimeType.VP8))
         return;

      ret_val.add(new VideoCodecInfo(type.name(), params));
      addedTypes.add(type);
   }


   /**
    * Returns the first supported decoder; software decoders are accepted only when allowSoftware is set.
    */
   private MediaCodecInfo findCodecForType(MediaCodecList list, VideoCodecMimeType type, boolean allowSoftware) {
      MediaCodecInfo[] infos;

      // Any failure listing codecs is logged and treated as no decoder found.
      try {
         infos = list.getCodecInfos();
      } catch (Exception e) {
         Logging.e(TAG, "Cannot retrieve decoder codec info", e);
         return null;
      }

      for (MediaCodecInfo info : infos) {
         // Encoders and null slots are skipped; the first decoder that passes every check wins, in
         // the list's own order.
         if (info == null || info.isEncoder() || !isSupportedCodec(info, type, allowSoftware)) {
            continue;
         }

         return info;
      }

      return null;
   }

   private boolean isMediaCodecAllowed(MediaCodecInfo info) {
      if (codecAllowedPredicate == null) {
         return true;
      }
      return codecAllowedPredicate.test(info);
   }

   /**
    * Rejects a codec the predicate disallows, one that does not support the type, or one with no
    * colour format from DECODER_COLOR_FORMATS. The hardware test applies only when allowSoftware
    * is false.
    */
   private boolean isSupportedCodec(MediaCodecInfo info, VideoCodecMimeType type, boolean allowSoftware) {
      if (!isMediaCodecAllowed(info)) {
         return false;
      }

      if (!MediaCodecUtils.codecSupportsType(info, type)) {
         return false;
      }

      MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type.mimeType());
      if (MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, capabilities) == null) {
         return false;
      }

      return allowSoftware || MediaCodecUtils.isHardwareAccelerated(info);
   }
}

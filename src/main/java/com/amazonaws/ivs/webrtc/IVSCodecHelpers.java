/*
 * Translates Android MediaCodec profile and level capabilities into the SDP format parameters for
 * H.264, H.265 and AV1 video codecs. It also parses an H.264 profile-level-id string back into a
 * profile and level pair. Callers first reduce a codec's capabilities with getSortedCodecProfiles
 * to one entry per profile at its highest level. They then pass each entry with its codec type to
 * getCodecParamsForProfileLevel, which dispatches to a per-codec builder that assembles its map
 * from the small string-mapping methods below. The class holds no mutable state, and types other
 * than H.264, H.265 and AV1 get an empty map.
 */
package com.amazonaws.ivs.webrtc;

import android.media.MediaCodecInfo;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class IVSCodecHelpers {
   /**
    * While true, every H.264 profile-level-id built here carries level_idc 31 whatever level the
    * codec reports, so level.level is never read when building it.
    */
   private static final boolean H264_FORCE_LEVEL_31 = true;

   /**
    * Codec types the decoder factory probes for hardware decoders, in this order, before its
    * software fallback passes.
    */
   static final VideoCodecMimeType[] SUPPORTED_CODEC_TYPES = new VideoCodecMimeType[] { VideoCodecMimeType.H264, VideoCodecMimeType.VP8 };
   /**
    * Allowed H.265 profile constants; the decoder factory skips any H.265 profile whose value is
    * not in this array.
    */
   static final Integer[] SUPPORTED_H265_PROFILES = new Integer[] { MediaCodecInfo.CodecProfileLevel.HEVCProfileMain };

   /**
    * Returns one entry per profile, each at the highest level listed for that profile, ordered by
    * ascending profile constant. Example: entries (Baseline, L3), (Baseline, L41), (Main, L31)
    * sort to (Baseline, L41), (Baseline, L3), (Main, L31), and the dedupe keeps (Baseline, L41)
    * and (Main, L31). An empty profileLevels array yields an empty list.
    */
   static List<MediaCodecInfo.CodecProfileLevel> getSortedCodecProfiles(MediaCodecInfo.CodecCapabilities capabilities) {
      // Sorting a copy leaves the capabilities object's own array in its reported order.
      MediaCodecInfo.CodecProfileLevel[] sorted = Arrays.copyOf(capabilities.profileLevels, capabilities.profileLevels.length);
      // Profiles ascend, and within a profile levels descend. Because the Android level constants
      // grow with the level, the first entry seen for each profile is its highest level.
      Arrays.sort(sorted, (a, b) -> a.profile != b.profile ? Integer.compare(a.profile, b.profile) : -Integer.compare(a.level, b.level));

      SparseBooleanArray cleanSet = new SparseBooleanArray();
      List<MediaCodecInfo.CodecProfileLevel> list = new ArrayList<>();
      for (MediaCodecInfo.CodecProfileLevel entry: sorted) {
         // The first time a profile appears it is marked and kept; later, lower-level entries for
         // the same profile are dropped.
         if (!cleanSet.get(entry.profile)) {
            cleanSet.put(entry.profile, true);
            list.add(entry);
         }
      }
      return list;
   }

   /**
    * Builds the H.264 fmtp parameters: packetization mode 1, level asymmetry allowed, and the
    * profile-level-id from getH264ProfileLevelIdString, which is an empty string for profiles it
    * does not map.
    */
   static Map<String, String> getH264ParamsForProfileLevel(MediaCodecInfo.CodecProfileLevel level) {
      String profileLevel = getH264ProfileLevelIdString(level);
      Map<String, String> params = new HashMap<>();
      params.put("level-asymmetry-allowed", "1");
      params.put("packetization-mode", "1");
      params.put("profile-level-id", profileLevel);

      return params;
   }

   /**
    * Builds H.265 parameters from the level, profile and tier mappers below, with tx-mode fixed to
    * SRST. Example: Main profile at HEVCMainTierLevel31 gives profile-id 1, level-id 93, tier-flag
    * 0.
    */
   static Map<String, String> getH265ParamsForProfileLevel(MediaCodecInfo.CodecProfileLevel level) {
      String levelStr = getH265LevelString(level);
      String profileStr = getH265ProfileString(level);
      String tierStr = getH265TierString(level);

      Map<String, String> params = new HashMap<>();
      params.put("level-id", levelStr);
      params.put("profile-id", profileStr);
      params.put("tier-flag", tierStr);
      params.put("tx-mode", "SRST");

      return params;
   }

   /**
    * Builds AV1 parameters; tier is always 0 and unrecognised levels fall back to level-idx 5.
    * Example: Main10 at AV1Level4 gives profile 2, level-idx 8, tier 0.
    */
   static Map<String, String> getAV1ParamsForProfileLevel(MediaCodecInfo.CodecProfileLevel level) {
      String levelStr = getAV1LevelString(level);
      String profileStr = getAV1ProfileString(level);
      String tierStr = getAV1TierString(level);

      Map<String, String> params = new HashMap<>();
      params.put("level-idx", levelStr);
      params.put("profile", profileStr);
      params.put("tier", tierStr);

      return params;
   }

   /**
    * Only AV1ProfileMain10 maps to 2; every other profile value, including Main8, returns 1.
    */
   static String getAV1ProfileString(MediaCodecInfo.CodecProfileLevel level) {
      switch (level.profile) {
         case MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10:
            return "2";
      }
      return "1";
   }

   /**
    * Every case, listed or default, returns 0, so the tier never depends on the profile.
    */
   static String getAV1TierString(MediaCodecInfo.CodecProfileLevel level) {
      switch (level.profile) {
         case MediaCodecInfo.CodecProfileLevel.AV1ProfileMain8:
         case MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10:
         default:
            return "0";
      }
   }

   /**
    * Maps level constants to a running index that starts at 0 for AV1Level2 and rises by one per
    * sub-level, up to 23 for AV1Level73. Any other value returns 5, the same index as AV1Level31.
    */
   static String getAV1LevelString(MediaCodecInfo.CodecProfileLevel level) {
      switch (level.level) {
         case MediaCodecInfo.CodecProfileLevel.AV1Level2:
            return "0";
         case MediaCodecInfo.CodecProfileLevel.AV1Level21:
            return "1";
         case MediaCodecInfo.CodecProfileLevel.AV1Level22:
            return "2";
         case MediaCodecInfo.CodecProfileLevel.AV1Level23:
            return "3";
         case MediaCodecInfo.CodecProfileLevel.AV1Level3:
            return "4";
         case MediaCodecInfo.CodecProfileLevel.AV1Level31:
            return "5";
         case MediaCodecInfo.CodecProfileLevel.AV1Level32:
            return "6";
         case MediaCodecInfo.CodecProfileLevel.AV1Level33:
            return "7";
         case MediaCodecInfo.CodecProfileLevel.AV1Level4:
            return "8";
         case MediaCodecInfo.CodecProfileLevel.AV1Level41:
            return "9";
         case MediaCodecInfo.CodecProfileLevel.AV1Level42:
            return "10";
         case MediaCodecInfo.CodecProfileLevel.AV1Level43:
            return "11";
         case MediaCodecInfo.CodecProfileLevel.AV1Level5:
            return "12";
         case MediaCodecInfo.CodecProfileLevel.AV1Level51:
            return "13";
         case MediaCodecInfo.CodecProfileLevel.AV1Level52:
            return "14";
         case MediaCodecInfo.CodecProfileLevel.AV1Level53:
            return "15";
         case MediaCodecInfo.CodecProfileLevel.AV1Level6:
            return "16";
         case MediaCodecInfo.CodecProfileLevel.AV1Level61:
            return "17";
         case MediaCodecInfo.CodecProfileLevel.AV1Level62:
            return "18";
         case MediaCodecInfo.CodecProfileLevel.AV1Level63:
            return "19";
         case MediaCodecInfo.CodecProfileLevel.AV1Level7:
            return "20";
         case MediaCodecInfo.CodecProfileLevel.AV1Level71:
            return "21";
         case MediaCodecInfo.CodecProfileLevel.AV1Level72:
            return "22";
         case MediaCodecInfo.CodecProfileLevel.AV1Level73:
            return "23";
         default:
            return "5";

      }
   }

   /**
    * Main10, Main10HDR10 and Main10HDR10Plus map to 2, 3 and 4; any other profile, Main included,
    * maps to 1.
    */
   static String getH265ProfileString(MediaCodecInfo.CodecProfileLevel level) {
      switch (level.profile)
      {
         case MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10:
            return "2";
         case MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10:
            return "3";
         case MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus:
            return "4";
      }
      return "1";
   }

   /**
    * The tier comes from the level constant, because Android encodes tier and level together: any
    * high-tier constant gives 1, and every main-tier or unknown value gives 0.
    */
   static String getH265TierString(MediaCodecInfo.CodecProfileLevel level) {
      switch (level.level)
      {
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel1:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel2:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel21:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel3:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel31:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel4:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel41:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel5:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel51:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel52:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel6:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel61:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel62:
            return "1";
      }

      return "0";
   }

   /**
    * The level-id is thirty times the level number, with main and high tier sharing a value: level
    * 4.1 gives 123 and level 6.2 gives 186. Unlisted values, including level 1, return 30.
    */
   static String getH265LevelString(MediaCodecInfo.CodecProfileLevel level) {
      switch (level.level)
      {
         case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel2:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel2:
            return "60";
         case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel21:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel21:
            return "63";
         case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel3:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel3:
            return "90";
         case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel31:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel31:
            return "93";
         case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel4:
            return "120";
         case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel41:
            return "123";
         case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel5:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel5:
            return "150";
         case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel51:
            return "153";
         case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel52:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel52:
            return "156";
         case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel6:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel6:
            return "180";
         case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel61:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel61:
            return "183";
         case MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel62:
         case MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel62:
            return "186";
      }

      return "30";
   }

   /**
    * Dispatches on codec type; VP8 and any other type without a builder get a new empty map, which
    * the decoder factory stores as it is.
    */
   static Map<String, String> getCodecParamsForProfileLevel(VideoCodecMimeType type, MediaCodecInfo.CodecProfileLevel level) {
      switch (type) {
         case H264:
            return getH264ParamsForProfileLevel(level);
         case H265:
            return getH265ParamsForProfileLevel(level);
         case AV1:
            return getAV1ParamsForProfileLevel(level);
         default:
            return new HashMap<>();
      }
   }

   /**
    * Returns lowercase hex: a four-digit prefix per profile, then level_idc in hex. Example:
    * AVCProfileHigh gives 6400, and the forced level 31 appends 1f, giving 64001f. Profiles not
    * listed, such as Extended, return an empty string with no level.
    */
   static String getH264ProfileLevelIdString(MediaCodecInfo.CodecProfileLevel level) {
      String profile;
      switch (level.profile) {
         case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
            profile = "4200";
            break;
         case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
            profile = "6400";
            break;
         case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
            profile = "4d00";
            break;
         case MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline:
            profile = "42e0";
            break;
         case MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh:
            profile = "640c";
            break;
         default:
            return "";
      }
      // level_idc 31 (0x1f) is H.264 level 3.1
      int levelIdc = H264_FORCE_LEVEL_31 ? 31 : level.level;

      return profile + Integer.toHexString(levelIdc);

   }

   /**
    * Inverse of getH264ProfileLevelIdString for the five profiles it knows, returning a new object
    * that starts as Constrained Baseline level 3.1. Strings shorter than six characters return
    * that default untouched. Otherwise characters 0–3 pick the profile and 4–5 the level, each
    * only on an exact lowercase match, so an unknown part keeps its default. Example: 4d0028 gives
    * Main at level 4, while 42E01F keeps both defaults; characters after the sixth are ignored.
    */
   static public MediaCodecInfo.CodecProfileLevel getH264ProfileLevelFromString(String profileLevel) {
      MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
      level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline;
      level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;

      if (profileLevel.length() < 6) {
         return level;
      }

      String profile = profileLevel.substring(0, 4);
      String levelStr = profileLevel.substring(4, 6);

      switch (profile) {
         case "4200":
            level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
            break;
         case "4d00":
            level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
            break;
         case "6400":
            level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            break;
         case "42e0":
            level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline;
            break;
         case "640c":
            level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh;
            break;
      }

      switch (levelStr) {
         case "0a":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel1;
            break;
         case "0b":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel11;
            break;
         case "0c":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel12;
            break;
         case "0d":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel13;
            break;
         case "14":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel2;
            break;
         case "15":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel21;
            break;
         case "16":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel22;
            break;
         case "1e":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel3;
            break;
         case "1f":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
            break;
         case "20":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel32;
            break;
         case "28":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
            break;
         case "29":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
            break;
         case "2a":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
            break;
         case "32":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel5;
            break;
         case "33":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
            break;
         case "34":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
            break;
         case "3c":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel6;
            break;
         case "3d":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel61;
            break;
         case "3e":
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel62;
            break;
      }

      return level;
   }
}

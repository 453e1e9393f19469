/*
 * Checks how the WebRTC glue picks and describes video codecs from the platform codec list, which
 * Robolectric's shadow list supplies from hand-built entries. addCodec registers a codec with one
 * MIME type, color formats and profile-levels. platform() creates an EGL display, config and
 * context on the host and passes them to IVSPeerConnectionPlatform, whose decoder and encoder
 * factories read the registered codecs. Factory output is compared as "name:profile-level-id"
 * strings. Further tests cover the static helpers that sort profiles and build or parse codec
 * parameters, and how the platform exposes its EGL context and texture frames.
 */
package com.amazonaws.ivs.webrtc;

import static android.media.MediaCodecInfo.CodecProfileLevel.*;
import static org.junit.Assert.*;

import android.graphics.Matrix;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CodecTest {
    /**
     * Semi-planar YUV, the color format every test codec offers except the ARGB-only decoder.
     */
    private static final int[] YUV = {CodecCapabilities.COLOR_FormatYUV420SemiPlanar};

    private static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel entry = new CodecProfileLevel();
        entry.profile = profile;
        entry.level = level;
        return entry;
    }

    private static CodecCapabilities capabilities(String mime, boolean encoder, int[] colors, CodecProfileLevel... levels) {
        // The 640x480 size matters little here; the format mostly carries the MIME type into the
        // capabilities.
        return CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat(mime, 640, 480))
                .setIsEncoder(encoder).setColorFormats(colors).setProfileLevels(levels).build();
    }

    private static void addCodec(String name, boolean encoder, boolean hardware, String mime, int[] colors, CodecProfileLevel... levels) {
        // The hardware and software-only flags are always set as opposites.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
                .setCapabilities(capabilities(mime, encoder, colors, levels)).build());
    }

    /**
     * Kept so a test can compare the platform's context handle with the one created here.
     */
    private EGLContext shared;

    private IVSPeerConnectionPlatform platform() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGL14.eglInitialize(display, new int[2], 0, new int[2], 1);
        EGLConfig[] configs = new EGLConfig[1];
        // An attribute list holding only EGL_NONE accepts any config, and the first one returned
        // is used.
        EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_NONE}, 0, configs, 0, 1, new int[1], 0);
        // Requests an OpenGL ES 2 context that the platform then shares.
        shared = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        return new IVSPeerConnectionPlatform(RuntimeEnvironment.getApplication(), shared, configs[0], display);
    }

    private static List<String> listed(VideoCodecInfo[] codecs) {
        List<String> names = new ArrayList<>();
        for (VideoCodecInfo codec : codecs) {
            // Codecs without a profile-level-id, such as VP8, show as "VP8:".
            names.add(codec.getName() + ":" + codec.params.getOrDefault("profile-level-id", ""));
        }
        return names;
    }

    private static String decoderFor(VideoDecoderFactory factory, String type) {
        // The created decoder is cast to read its chosen codec name; a type no codec handles gives
        // null.
        AndroidVideoDecoder decoder = (AndroidVideoDecoder) factory.createDecoder(new VideoCodecInfo(type, Map.of()));
        return decoder == null ? null : decoder.codecName;
    }

    @Test
    public void decoderFactoryListsHardwareCodecsFirst() {
        String avc = MediaFormat.MIMETYPE_VIDEO_AVC;
        String vp8 = MediaFormat.MIMETYPE_VIDEO_VP8;
        // This decoder's constrained-high entry would read 640c1f, which is absent from the
        // expected list below.
        addCodec("OMX.hisi.video.decoder.avc", false, true, avc, YUV, level(AVCProfileConstrainedHigh, AVCLevel4));
        // Its constrained-baseline entry (42e01f) is also absent from the list, and this decoder
        // offers only ARGB.
        addCodec("c2.vendor.avc.argb.decoder", false, true, avc, new int[] {CodecCapabilities.COLOR_Format32bitARGB8888},
                level(AVCProfileConstrainedBaseline, AVCLevel4));
        // An encoder; it offers High and Baseline, and the encoder factory later lists only
        // Baseline.
        addCodec("OMX.qcom.video.encoder.avc", true, true, avc, YUV, level(AVCProfileBaseline, AVCLevel3), level(AVCProfileHigh, AVCLevel4));
        // A software AVC decoder; while a hardware one exists, its constrained-baseline entry
        // (42e01f) is not listed.
        addCodec("OMX.google.h264.decoder", false, false, avc, YUV, level(AVCProfileConstrainedBaseline, AVCLevel31));
        // This decoder supplies the listed H264 entries. Baseline at levels 3 and 4.1 both become
        // 42001f, and the list comes out ordered Baseline, Main, High.
        addCodec("OMX.qcom.video.decoder.avc", false, true, avc, YUV, level(AVCProfileHigh, AVCLevel4),
                level(AVCProfileBaseline, AVCLevel3), level(AVCProfileMain, AVCLevel31), level(AVCProfileBaseline, AVCLevel41));
        addCodec("c2.android.vp8.decoder", false, false, vp8, YUV, level(VP8ProfileMain, VP8Level_Version0));
        // Chosen over the software VP8 decoder above, as the decoderFor check for VP8 shows.
        addCodec("OMX.qcom.video.decoder.vp8", false, true, vp8, YUV, level(VP8ProfileMain, VP8Level_Version0));

        IVSPeerConnectionPlatform platform = platform();
        VideoDecoderFactory decoders = platform.createVideoDecoderFactory();
        VideoCodecInfo[] codecs = decoders.getSupportedCodecs();
        assertEquals(List.of("H264:42001f", "H264:4d001f", "H264:64001f", "VP8:"), listed(codecs));
        // Listed H264 entries carry packetization mode 1 and allow level asymmetry besides the
        // profile-level-id.
        assertEquals(Map.of("level-asymmetry-allowed", "1", "packetization-mode", "1", "profile-level-id", "42001f"), codecs[0].params);
        // VP8 carries no parameters at all.
        assertEquals(Map.of(), codecs[3].params);
        assertEquals("OMX.qcom.video.decoder.avc", decoderFor(decoders, "H264"));
        assertEquals("OMX.qcom.video.decoder.vp8", decoderFor(decoders, "VP8"));
        // No H.265 codec is registered, so no decoder is made.
        assertNull(decoderFor(decoders, "H265"));
        // High profile is left out of what the encoders offer.
        assertEquals(List.of("H264:42001f"), listed(platform.createVideoEncoderFactory().getSupportedCodecs()));

        // Without a hardware H264 decoder the software one is listed and used.
        ShadowMediaCodecList.reset();
        addCodec("OMX.google.h264.decoder", false, false, avc, YUV,
                level(AVCProfileConstrainedBaseline, AVCLevel31), level(AVCProfileBaseline, AVCLevel3));
        decoders = platform.createVideoDecoderFactory();
        // The software decoder's two profiles give Baseline (42001f) before Constrained Baseline
        // (42e01f).
        assertEquals(List.of("H264:42001f", "H264:42e01f"), listed(decoders.getSupportedCodecs()));
        assertEquals("OMX.google.h264.decoder", decoderFor(decoders, "H264"));
        assertNull(decoderFor(decoders, "VP8"));
    }

    @Test
    public void codecHelpersProfilesAndParameters() {
        List<CodecProfileLevel> sorted = IVSCodecHelpers.getSortedCodecProfiles(capabilities(MediaFormat.MIMETYPE_VIDEO_AVC, false, YUV,
                level(AVCProfileHigh, AVCLevel4), level(AVCProfileBaseline, AVCLevel3), level(AVCProfileHigh, AVCLevel51)));
        // The two High entries collapse into one, so three inputs give two profiles.
        assertEquals(2, sorted.size());
        assertEquals(AVCProfileBaseline, sorted.get(0).profile);
        // The High entry kept is the one with the highest level, 5.1.
        assertEquals(AVCLevel51, sorted.get(1).level);

        // Every profile-level-id carries level 3.1, whatever the codec reports.
        assertEquals("42001f", IVSCodecHelpers.getH264ProfileLevelIdString(level(AVCProfileBaseline, AVCLevel52)));
        // Constrained High gives profile 64 with constraint byte 0c, and the level is again 1f.
        assertEquals("640c1f", IVSCodecHelpers.getH264ProfileLevelIdString(level(AVCProfileConstrainedHigh, AVCLevel4)));
        // A profile the helper does not map, Extended here, gives an empty string.
        assertEquals("", IVSCodecHelpers.getH264ProfileLevelIdString(level(AVCProfileExtended, AVCLevel4)));

        CodecProfileLevel parsed = IVSCodecHelpers.getH264ProfileLevelFromString("4d0028");
        assertEquals(AVCProfileMain, parsed.profile);
        // Parsing keeps the string's own level, 28 hex (level 4), unlike the builder above.
        assertEquals(AVCLevel4, parsed.level);
        // Characters after the first six are ignored; 3d hex is read as level 6.1.
        parsed = IVSCodecHelpers.getH264ProfileLevelFromString("640c3dff");
        assertEquals(AVCProfileConstrainedHigh, parsed.profile);
        assertEquals(AVCLevel61, parsed.level);
        // Uppercase hex, a string shorter than six characters, and an unknown profile byte all
        // fall back to Constrained Baseline at level 3.1.
        for (String unknown : new String[] {"4D001F", "42e0", "ffff99"}) {
            parsed = IVSCodecHelpers.getH264ProfileLevelFromString(unknown);
            assertEquals(AVCProfileConstrainedBaseline, parsed.profile);
            assertEquals(AVCLevel31, parsed.level);
        }

        // H.265 level-id is thirty times the level: 5.1 gives 153 and 1 gives 30. The tier flag is
        // 1 only for the high tier, and Main10 is profile 2.
        assertEquals(Map.of("level-id", "153", "profile-id", "2", "tier-flag", "1", "tx-mode", "SRST"),
                IVSCodecHelpers.getCodecParamsForProfileLevel(VideoCodecMimeType.H265, level(HEVCProfileMain10, HEVCHighTierLevel51)));
        assertEquals(Map.of("level-id", "30", "profile-id", "1", "tier-flag", "0", "tx-mode", "SRST"),
                IVSCodecHelpers.getCodecParamsForProfileLevel(VideoCodecMimeType.H265, level(HEVCProfileMain, HEVCMainTierLevel1)));
        // AV1 level 3.1 maps to index 5 and Main10 to profile 2; VP8 gets no parameters.
        assertEquals(Map.of("level-idx", "5", "profile", "2", "tier", "0"),
                IVSCodecHelpers.getCodecParamsForProfileLevel(VideoCodecMimeType.AV1, level(AV1ProfileMain10, AV1Level31)));
        assertEquals(Map.of(), IVSCodecHelpers.getCodecParamsForProfileLevel(VideoCodecMimeType.VP8, level(VP8ProfileMain, VP8Level_Version0)));
    }

    @Test
    public void peerConnectionPlatformSharesContextAndReadsTextures() {
        IVSPeerConnectionPlatform platform = platform();
        // The platform hands back the native handle of the context it was given.
        assertEquals(shared.getNativeHandle(), platform.getNativeEglContext());
        int[] attrs = platform.getEglConfigAttrs();
        // The host's config reports no alpha and no ES version, so the oldest ES bit is asked for.
        assertEquals(EGL14.EGL_NONE, attrs[attrs.length - 1]);
        assertEquals(EGL14.EGL_OPENGL_ES_BIT, attrs[11]);
        // The recordable attribute follows right after the renderable-type value.
        assertEquals(EGLExt.EGL_RECORDABLE_ANDROID, attrs[12]);

        Matrix matrix = new Matrix();
        // A texture buffer with texture id 5 and a known matrix, so both getters can be checked.
        VideoFrame frame = new VideoFrame(new VideoFrame.TextureBuffer() {
            @Override
            public int getTextureId() {
                return 5;
            }

            @Override
            public Matrix getTransformMatrix() {
                return matrix;
            }
        });
        assertEquals(5, IVSPeerConnectionPlatform.getTextureId(frame));
        // The transform matrix is returned as the same object, not a copy.
        assertSame(matrix, IVSPeerConnectionPlatform.getTransformMatrix(frame));
        // A plain buffer is not a texture buffer, so both texture getters throw
        // IllegalStateException.
        VideoFrame i420 = new VideoFrame(new VideoFrame.Buffer() {});
        assertThrows(IllegalStateException.class, () -> IVSPeerConnectionPlatform.getTextureId(i420));
        assertThrows(IllegalStateException.class, () -> IVSPeerConnectionPlatform.getTransformMatrix(i420));
    }
}

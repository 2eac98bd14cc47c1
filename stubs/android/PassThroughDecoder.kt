// Stand-in for the TV's hardware video decoder (a device), which Robolectric lacks: a decoder for
// H.264 (video/avc) registered through Robolectric's ShadowMediaCodecList and ShadowMediaCodec. It
// passes each input buffer through as output, so ExoPlayer plays the stream to its end.
package com.quabetra.tv

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object PassThroughDecoder {
    private const val NAME = "stand-in.avc.decoder"
    private const val BUFFER_BYTES = 64 * 1024

    fun register() {
        // ExoPlayer keeps decoder lists across players: the new list must be read again.
        MediaCodecUtil.clearDecoderInfoCache()
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setIsEncoder(false)
            .setProfileLevels(arrayOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileHigh).map {
                CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel42 }
            }.toTypedArray())
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName(NAME)
            .setIsHardwareAccelerated(true)
            .setCapabilities(capabilities)
            .build())
        // Output is the undecoded AVC input, not the pictures a real decoder gives.
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(BUFFER_BYTES, BUFFER_BYTES) { input, output ->
            output.put(input)
        })
    }
}

package com.alnolia.media;

/**
 * Whether the hardware decoder can be offered, as Media.init found when it loaded it.
 */
public class DecoderSupport {

	public static boolean isHardDecodeSupported() {
		// Read on every call, so the answer follows Media.init once it has run.
		return Media.hardDecoderLoaded;
	}
}

/*
 * Holds the attribute arrays passed to obtainStyledAttributes together with the index constants
 * used to read the returned TypedArray. Each index is the position of its attribute in the
 * matching array; for example, SSImgProgressBar_android_progress = 1 points at
 * android.R.attr.progress.
 */
package kr.co.sysavan.halib;

public final class StyleAttrs {
	public static final int SSImageView_android_adjustViewBounds = 2;
	public static final int SSImageView_android_baselineAlignBottom = 6;
	public static final int SSImageView_android_cropToPadding = 7;
	public static final int SSImageView_android_maxHeight = 4;
	public static final int SSImageView_android_maxWidth = 3;
	public static final int SSImageView_android_scaleType = 1;
	public static final int SSImageView_android_src = 0;
	public static final int SSImageView_android_tint = 5;
	/**
	 * The order here must match the SSImageView_* indexes above.
	 */
	public static final int[] SSImageView = { android.R.attr.src, android.R.attr.scaleType,
		android.R.attr.adjustViewBounds, android.R.attr.maxWidth, android.R.attr.maxHeight,
		android.R.attr.tint, android.R.attr.baselineAlignBottom, android.R.attr.cropToPadding };
	public static final int SSImgProgressBar_android_max = 0;
	public static final int SSImgProgressBar_android_progress = 1;
	public static final int SSImgProgressBar_progressDrawable_el = 2;
	public static final int SSImgProgressBar_progressDrawable_em = 3;
	public static final int SSImgProgressBar_progressDrawable_er = 4;
	public static final int SSImgProgressBar_progressDrawable_fl = 5;
	public static final int SSImgProgressBar_progressDrawable_fm = 6;
	public static final int SSImgProgressBar_progressDrawable_fr = 7;
	/**
	 * Positions 2 to 7 are read as the six bar drawables, in the order of the progressDrawable
	 * indexes.
	 */
	public static final int[] SSImgProgressBar = { android.R.attr.max, android.R.attr.progress, 0x7f0300c9,
		0x7f0300ca, 0x7f0300cb, 0x7f0300cc, 0x7f0300cd, 0x7f0300ce };

	public static final int SSTintState_tintDisabled = 0;
	public static final int SSTintState_tintNormal = 1;
	public static final int SSTintState_tintSelected = 2;
	public static final int SSTintState_tintTouch = 3;
	/**
	 * Positions match the SSTintState_* indexes, which differ from the slot numbers
	 * TintStateImageView uses.
	 */
	public static final int[] SSTintState = { 0x7f03010c, 0x7f03010e, 0x7f03010f, 0x7f030110 };

}

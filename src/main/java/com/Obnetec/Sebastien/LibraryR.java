package com.Obnetec.Sebastien;

/**
 * The resources that the views of this library read, as aapt generates them in R.
 */
final class LibraryR
{
	static final class styleable
	{
		static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}

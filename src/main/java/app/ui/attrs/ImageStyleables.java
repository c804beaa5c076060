/*
 * Holds constants for two styleable attribute sets: each int array holds three attribute ids, and
 * each same-prefixed constant gives an attribute's index, 0 to 2, within its array.
 */
package app.ui.attrs;

public final class ImageStyleables {

    public static final int SignInButton_buttonSize = 0;

    public static final int SignInButton_colorScheme = 1;

    public static final int SignInButton_scopeUris = 2;

    public static final int LoadingImageView_circleCrop = 0;

    public static final int LoadingImageView_imageAspectRatio = 1;

    public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    public static final int[] LoadingImageView = {
            2130903204, 2130903468, 2130903469
    };

    public static final int[] SignInButton = {
            2130903160, 2130903244, 2130903759
    };
}

/*
 * Holds the attribute id array that AspectRatioImageView reads. Indices into the resulting
 * TypedArray follow this order, so reordering the array shifts them.
 */
package com.belsanex.SurahAlFalaq;

/**
 * Attribute sets of the app's custom views, in the order their constructors read them.
 */
public final class ViewAttrs {
    public static final class styleable {
        public static final int[] AspectRatioImageView = {
                R.attr.adjust, R.attr.referenceView, R.attr.widthRatio, R.attr.heightRatio
        };
    }
}

package com.jalveria.mop;

public final class StyleableAttrs {


    /**
     * Each index constant below an array selects one of its ids, e.g. UIKoneCallOut_parentId = 5
     * reads the sixth; arrays and indices must change together.
     */
    public static final int[] UIKoneCallOut = {
            2130771968, 2130771969, 2130771970, 2130771971,
            2130771972, 2130771973
    };
    public static final int UIKoneCallOut_lineThickess = 4;
    public static final int UIKoneCallOut_marginBottom = 3;
    public static final int UIKoneCallOut_marginLeft = 0;
    public static final int UIKoneCallOut_marginRight = 1;
    public static final int UIKoneCallOut_marginTop = 2;
    public static final int UIKoneCallOut_parentId = 5;

    public static final int[] UIKoneDumbbell = {
            2130771974, 2130771975, 2130771976, 2130771977
    };
    public static final int UIKoneDumbbell_dumbbellMode = 2;
    public static final int UIKoneDumbbell_dumbbellShape = 3;
    public static final int UIKoneDumbbell_dumbbellSize = 0;
    public static final int UIKoneDumbbell_invertedVideo = 1;
    public static final int[] UIKoneEditText = {
            2130771978
    };
    /**
     * The array holds one id, so maxLength can only be index 0.
     */
    public static final int UIKoneEditText_maxLength = 0;

    public static final int[] UIKoneLabel = {
            2130771979, 2130771980, 2130771981, 2130771982
    };
    public static final int UIKoneLabel_exampleColor = 2;
    public static final int UIKoneLabel_exampleDimension = 1;
    public static final int UIKoneLabel_exampleDrawable = 3;
    public static final int UIKoneLabel_exampleString = 0;
}

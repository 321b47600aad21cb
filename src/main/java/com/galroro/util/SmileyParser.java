/*
 * Turns smiley codes found in text into inline images for Android text, and offers a catalog of
 * smileys addressed by category and position. Two hard-coded tables of Smiley entries, each built
 * from a drawable resource id and a number, feed one map from each entry's code to its resource
 * id. A single regex is compiled from that map's keys, with every code quoted literally.
 * addSmileySpans and countSmiley run that regex over text: the first attaches an image per match
 * and the second only counts matches. Both tables feed the map and the regex, but only the newer
 * table backs the catalog getters.
 */
package com.galroro.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.galroro.R;
import com.galroro.classes.Smiley;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class contains hard-coded smiley code and resource id.
 * Also, it has methods to parse the smiley text in a string. Singleton.
 */
public class SmileyParser {

    /**
     * Lazily created singleton shared by every getInstance caller. The map and the compiled
     * pattern it owns are built once here, not once per call. It stays null until the first call
     * to getInstance.
     */
    private static SmileyParser instance;

    /**
     * Maps each Smiley's getCode() value to its getResId(), gathered from both tables. It is final
     * and filled only in the constructor, so its key set never changes after construction and the
     * pattern built from it stays in step with it. Adding a Smiley to either table adds it to both
     * the map and the regex on the next construction, with no other edit needed.
     */
    private final HashMap<String, Integer> smileyResMap;

    /**
     * One alternation of every key in smileyResMap. It is built after the map and from the map's
     * key set, so any string it matches is exactly one of those keys.
     */
    private final Pattern mPattern;

    /**
     * Public, static and mutable, so it belongs to the class rather than the singleton instance.
     * It starts at zero, and no method in this class reads or changes it.
     */
    public static int registeredSmiley = 0;

    /**
     * Five rows, one per category, each pairing a drawable with a number. These rows are read only
     * by buildSmileyToRes, so their codes are still recognised in text, but getSmiley and the
     * count getters never list them. Across the rows the numbers run from 0 to 216. The ranges 36
     * to 41 and 53 to 68 are missing here because those entries sit at the end of row 0 of
     * smileyData instead.
     */
    private final Smiley[][] smileyLegacyData = {
            {//category 0
                    new Smiley(R.drawable.cat_0_smiley_1, 0)
                    , new Smiley(R.drawable.cat_0_smiley_2, 1)
                    , new Smiley(R.drawable.cat_0_smiley_3, 2)
                    , new Smiley(R.drawable.cat_0_smiley_4, 3)
                    , new Smiley(R.drawable.cat_0_smiley_5, 4)
                    , new Smiley(R.drawable.cat_0_smiley_6, 5)
                    , new Smiley(R.drawable.cat_0_smiley_7, 6)
                    , new Smiley(R.drawable.cat_0_smiley_8, 7)
                    , new Smiley(R.drawable.cat_0_smiley_9, 8)
                    , new Smiley(R.drawable.cat_0_smiley_10, 9)
                    , new Smiley(R.drawable.cat_0_smiley_11, 10)
                    , new Smiley(R.drawable.cat_0_smiley_12, 11)
                    , new Smiley(R.drawable.cat_0_smiley_13, 12)
                    , new Smiley(R.drawable.cat_0_smiley_14, 13)
                    , new Smiley(R.drawable.cat_0_smiley_15, 14)
                    , new Smiley(R.drawable.cat_0_smiley_16, 15)
                    , new Smiley(R.drawable.cat_0_smiley_17, 16)
                    , new Smiley(R.drawable.cat_0_smiley_18, 17)
                    , new Smiley(R.drawable.cat_0_smiley_19, 18)
                    , new Smiley(R.drawable.cat_0_smiley_20, 19)
                    , new Smiley(R.drawable.cat_0_smiley_21, 20)
                    , new Smiley(R.drawable.cat_0_smiley_22, 21)
                    , new Smiley(R.drawable.cat_0_smiley_23, 22)
                    , new Smiley(R.drawable.cat_0_smiley_24, 23)
                    , new Smiley(R.drawable.cat_0_smiley_25, 24)
                    , new Smiley(R.drawable.cat_0_smiley_26, 25)
                    , new Smiley(R.drawable.cat_0_smiley_27, 26)
                    , new Smiley(R.drawable.cat_0_smiley_28, 27)
                    , new Smiley(R.drawable.cat_0_smiley_29, 28)
                    , new Smiley(R.drawable.cat_0_smiley_30, 29)
                    , new Smiley(R.drawable.cat_0_smiley_31, 30)
                    , new Smiley(R.drawable.cat_0_smiley_32, 31)
                    , new Smiley(R.drawable.cat_0_smiley_33, 32)
                    , new Smiley(R.drawable.cat_0_smiley_34, 33)
                    , new Smiley(R.drawable.cat_0_smiley_35, 34)
                    , new Smiley(R.drawable.cat_0_smiley_36, 35)
                    , new Smiley(R.drawable.cat_0_smiley_43, 42)
                    , new Smiley(R.drawable.cat_0_smiley_44, 43)
                    , new Smiley(R.drawable.cat_0_smiley_45, 44)
                    , new Smiley(R.drawable.cat_0_smiley_46, 45)
                    , new Smiley(R.drawable.cat_0_smiley_47, 46)
                    , new Smiley(R.drawable.cat_0_smiley_48, 47)
                    , new Smiley(R.drawable.cat_0_smiley_49, 48)
                    , new Smiley(R.drawable.cat_0_smiley_50, 49)
                    , new Smiley(R.drawable.cat_0_smiley_51, 50)
                    , new Smiley(R.drawable.cat_0_smiley_52, 51)
                    , new Smiley(R.drawable.cat_0_smiley_53, 52)
            },
            {//category 1
                    new Smiley(R.drawable.cat_1_smiley_1, 69)
                    , new Smiley(R.drawable.cat_1_smiley_2, 70)
                    , new Smiley(R.drawable.cat_1_smiley_3, 71)
                    , new Smiley(R.drawable.cat_1_smiley_4, 72)
                    , new Smiley(R.drawable.cat_1_smiley_5, 73)
                    , new Smiley(R.drawable.cat_1_smiley_6, 74)
                    , new Smiley(R.drawable.cat_1_smiley_7, 75)
                    , new Smiley(R.drawable.cat_1_smiley_8, 76)
                    , new Smiley(R.drawable.cat_1_smiley_9, 77)
                    , new Smiley(R.drawable.cat_1_smiley_10, 78)
                    , new Smiley(R.drawable.cat_1_smiley_11, 79)
                    , new Smiley(R.drawable.cat_1_smiley_12, 80)
                    , new Smiley(R.drawable.cat_1_smiley_13, 81)
                    , new Smiley(R.drawable.cat_1_smiley_14, 82)
                    , new Smiley(R.drawable.cat_1_smiley_15, 83)
                    , new Smiley(R.drawable.cat_1_smiley_16, 84)
                    , new Smiley(R.drawable.cat_1_smiley_17, 85)
                    , new Smiley(R.drawable.cat_1_smiley_18, 86)
                    , new Smiley(R.drawable.cat_1_smiley_19, 87)
                    , new Smiley(R.drawable.cat_1_smiley_20, 88)
                    , new Smiley(R.drawable.cat_1_smiley_21, 89)
                    , new Smiley(R.drawable.cat_1_smiley_22, 90)
                    , new Smiley(R.drawable.cat_1_smiley_23, 91)
                    , new Smiley(R.drawable.cat_1_smiley_24, 92)
            },
            {//category 2
                    new Smiley(R.drawable.cat_2_smiley_1, 93)
                    , new Smiley(R.drawable.cat_2_smiley_2, 94)
                    , new Smiley(R.drawable.cat_2_smiley_3, 95)
                    , new Smiley(R.drawable.cat_2_smiley_4, 96)
                    , new Smiley(R.drawable.cat_2_smiley_5, 97)
                    , new Smiley(R.drawable.cat_2_smiley_6, 98)
                    , new Smiley(R.drawable.cat_2_smiley_7, 99)
                    , new Smiley(R.drawable.cat_2_smiley_8, 100)
                    , new Smiley(R.drawable.cat_2_smiley_9, 101)
                    , new Smiley(R.drawable.cat_2_smiley_10, 102)
                    , new Smiley(R.drawable.cat_2_smiley_11, 103)
                    , new Smiley(R.drawable.cat_2_smiley_12, 104)
                    , new Smiley(R.drawable.cat_2_smiley_13, 105)
                    , new Smiley(R.drawable.cat_2_smiley_14, 106)
                    , new Smiley(R.drawable.cat_2_smiley_15, 107)
                    , new Smiley(R.drawable.cat_2_smiley_16, 108)
                    , new Smiley(R.drawable.cat_2_smiley_17, 109)
                    , new Smiley(R.drawable.cat_2_smiley_18, 110)
                    , new Smiley(R.drawable.cat_2_smiley_19, 111)
                    , new Smiley(R.drawable.cat_2_smiley_20, 112)
                    , new Smiley(R.drawable.cat_2_smiley_21, 113)
                    , new Smiley(R.drawable.cat_2_smiley_22, 114)
                    , new Smiley(R.drawable.cat_2_smiley_23, 115)
                    , new Smiley(R.drawable.cat_2_smiley_24, 116)
                    , new Smiley(R.drawable.cat_2_smiley_25, 117)
                    , new Smiley(R.drawable.cat_2_smiley_26, 118)
                    , new Smiley(R.drawable.cat_2_smiley_27, 119)
                    , new Smiley(R.drawable.cat_2_smiley_28, 120)
                    , new Smiley(R.drawable.cat_2_smiley_29, 121)
                    , new Smiley(R.drawable.cat_2_smiley_30, 122)
                    , new Smiley(R.drawable.cat_2_smiley_31, 123)
                    , new Smiley(R.drawable.cat_2_smiley_32, 124)
                    , new Smiley(R.drawable.cat_2_smiley_33, 125)
                    , new Smiley(R.drawable.cat_2_smiley_34, 126)
                    , new Smiley(R.drawable.cat_2_smiley_35, 127)
                    , new Smiley(R.drawable.cat_2_smiley_36, 128)
                    , new Smiley(R.drawable.cat_2_smiley_37, 129)
                    , new Smiley(R.drawable.cat_2_smiley_38, 130)
                    , new Smiley(R.drawable.cat_2_smiley_39, 131)
                    , new Smiley(R.drawable.cat_2_smiley_40, 132)
                    , new Smiley(R.drawable.cat_2_smiley_41, 133)
                    , new Smiley(R.drawable.cat_2_smiley_42, 134)
                    , new Smiley(R.drawable.cat_2_smiley_43, 135)
                    , new Smiley(R.drawable.cat_2_smiley_44, 136)
                    , new Smiley(R.drawable.cat_2_smiley_45, 137)
                    , new Smiley(R.drawable.cat_2_smiley_46, 138)
                    , new Smiley(R.drawable.cat_2_smiley_47, 139)
                    , new Smiley(R.drawable.cat_2_smiley_48, 140)
            },
            {//category 3
                    new Smiley(R.drawable.cat_3_smiley_1, 141)
                    , new Smiley(R.drawable.cat_3_smiley_2, 142)
                    , new Smiley(R.drawable.cat_3_smiley_3, 143)
                    , new Smiley(R.drawable.cat_3_smiley_4, 144)
                    , new Smiley(R.drawable.cat_3_smiley_5, 145)
                    , new Smiley(R.drawable.cat_3_smiley_6, 146)
                    , new Smiley(R.drawable.cat_3_smiley_7, 147)
                    , new Smiley(R.drawable.cat_3_smiley_8, 148)
                    , new Smiley(R.drawable.cat_3_smiley_9, 149)
                    , new Smiley(R.drawable.cat_3_smiley_10, 150)
                    , new Smiley(R.drawable.cat_3_smiley_11, 151)
                    , new Smiley(R.drawable.cat_3_smiley_12, 152)
                    , new Smiley(R.drawable.cat_3_smiley_13, 153)
                    , new Smiley(R.drawable.cat_3_smiley_14, 154)
                    , new Smiley(R.drawable.cat_3_smiley_15, 155)
                    , new Smiley(R.drawable.cat_3_smiley_16, 156)
                    , new Smiley(R.drawable.cat_3_smiley_17, 157)
                    , new Smiley(R.drawable.cat_3_smiley_18, 158)
                    , new Smiley(R.drawable.cat_3_smiley_19, 159)
                    , new Smiley(R.drawable.cat_3_smiley_20, 160)
                    , new Smiley(R.drawable.cat_3_smiley_21, 161)
                    , new Smiley(R.drawable.cat_3_smiley_22, 162)
                    , new Smiley(R.drawable.cat_3_smiley_23, 163)
                    , new Smiley(R.drawable.cat_3_smiley_24, 164)
                    , new Smiley(R.drawable.cat_3_smiley_25, 165)
                    , new Smiley(R.drawable.cat_3_smiley_26, 166)
                    , new Smiley(R.drawable.cat_3_smiley_27, 167)
                    , new Smiley(R.drawable.cat_3_smiley_28, 168)
                    , new Smiley(R.drawable.cat_3_smiley_29, 169)
                    , new Smiley(R.drawable.cat_3_smiley_30, 170)
                    , new Smiley(R.drawable.cat_3_smiley_31, 171)
                    , new Smiley(R.drawable.cat_3_smiley_32, 172)
                    , new Smiley(R.drawable.cat_3_smiley_33, 173)
                    , new Smiley(R.drawable.cat_3_smiley_34, 174)
                    , new Smiley(R.drawable.cat_3_smiley_35, 175)
                    , new Smiley(R.drawable.cat_3_smiley_36, 176)
            },
            {//category 4
                    new Smiley(R.drawable.cat_4_smiley_1, 177)
                    , new Smiley(R.drawable.cat_4_smiley_2, 178)
                    , new Smiley(R.drawable.cat_4_smiley_3, 179)
                    , new Smiley(R.drawable.cat_4_smiley_4, 180)
                    , new Smiley(R.drawable.cat_4_smiley_5, 181)
                    , new Smiley(R.drawable.cat_4_smiley_6, 182)
                    , new Smiley(R.drawable.cat_4_smiley_7, 183)
                    , new Smiley(R.drawable.cat_4_smiley_8, 184)
                    , new Smiley(R.drawable.cat_4_smiley_9, 185)
                    , new Smiley(R.drawable.cat_4_smiley_10, 186)
                    , new Smiley(R.drawable.cat_4_smiley_11, 187)
                    , new Smiley(R.drawable.cat_4_smiley_12, 188)
                    , new Smiley(R.drawable.cat_4_smiley_13, 189)
                    , new Smiley(R.drawable.cat_4_smiley_14, 190)
                    , new Smiley(R.drawable.cat_4_smiley_15, 191)
                    , new Smiley(R.drawable.cat_4_smiley_16, 192)
                    , new Smiley(R.drawable.cat_4_smiley_17, 193)
                    , new Smiley(R.drawable.cat_4_smiley_18, 194)
                    , new Smiley(R.drawable.cat_4_smiley_19, 195)
                    , new Smiley(R.drawable.cat_4_smiley_20, 196)
                    , new Smiley(R.drawable.cat_4_smiley_21, 197)
                    , new Smiley(R.drawable.cat_4_smiley_22, 198)
                    , new Smiley(R.drawable.cat_4_smiley_23, 199)
                    , new Smiley(R.drawable.cat_4_smiley_24, 200)
                    , new Smiley(R.drawable.cat_4_smiley_25, 201)
                    , new Smiley(R.drawable.cat_4_smiley_26, 202)
                    , new Smiley(R.drawable.cat_4_smiley_27, 203)
                    , new Smiley(R.drawable.cat_4_smiley_28, 204)
                    , new Smiley(R.drawable.cat_4_smiley_29, 205)
                    , new Smiley(R.drawable.cat_4_smiley_30, 206)
                    , new Smiley(R.drawable.cat_4_smiley_31, 207)
                    , new Smiley(R.drawable.cat_4_smiley_32, 208)
                    , new Smiley(R.drawable.cat_4_smiley_33, 209)
                    , new Smiley(R.drawable.cat_4_smiley_34, 210)
                    , new Smiley(R.drawable.cat_4_smiley_35, 211)
                    , new Smiley(R.drawable.cat_4_smiley_36, 212)
                    , new Smiley(R.drawable.cat_4_smiley_37, 213)
                    , new Smiley(R.drawable.cat_4_smiley_38, 214)
                    , new Smiley(R.drawable.cat_4_smiley_39, 215)
                    , new Smiley(R.drawable.cat_4_smiley_40, 216)
            },
    };

    /**
     * Four rows, one per category. They feed the code map and are the only data behind getSmiley,
     * getSmileyInCategoryCount and getSmileyCategoryCount. The order of entries within a row is
     * the position that getSmiley uses, so reordering, inserting or removing an entry shifts what
     * every later position returns. Row 0 holds the sprite entries numbered 1000 to 1181, then the
     * smiley entries numbered 36 to 41 and 53 to 68. Rows 1 to 3 carry on from 1182 up to 1614
     * without gaps.
     */
    private final Smiley[][] smileyData = {
            {//category 0
                    new Smiley(R.drawable.cat_0_sprite_1, 1000)
                    , new Smiley(R.drawable.cat_0_sprite_2, 1001)
                    , new Smiley(R.drawable.cat_0_sprite_3, 1002)
                    , new Smiley(R.drawable.cat_0_sprite_4, 1003)
                    , new Smiley(R.drawable.cat_0_sprite_5, 1004)
                    , new Smiley(R.drawable.cat_0_sprite_6, 1005)
                    , new Smiley(R.drawable.cat_0_sprite_7, 1006)
                    , new Smiley(R.drawable.cat_0_sprite_8, 1007)
                    , new Smiley(R.drawable.cat_0_sprite_9, 1008)
                    , new Smiley(R.drawable.cat_0_sprite_10, 1009)
                    , new Smiley(R.drawable.cat_0_sprite_11, 1010)
                    , new Smiley(R.drawable.cat_0_sprite_12, 1011)
                    , new Smiley(R.drawable.cat_0_sprite_13, 1012)
                    , new Smiley(R.drawable.cat_0_sprite_14, 1013)
                    , new Smiley(R.drawable.cat_0_sprite_15, 1014)
                    , new Smiley(R.drawable.cat_0_sprite_16, 1015)
                    , new Smiley(R.drawable.cat_0_sprite_17, 1016)
                    , new Smiley(R.drawable.cat_0_sprite_18, 1017)
                    , new Smiley(R.drawable.cat_0_sprite_19, 1018)
                    , new Smiley(R.drawable.cat_0_sprite_20, 1019)
                    , new Smiley(R.drawable.cat_0_sprite_21, 1020)
                    , new Smiley(R.drawable.cat_0_sprite_22, 1021)
                    , new Smiley(R.drawable.cat_0_sprite_23, 1022)
                    , new Smiley(R.drawable.cat_0_sprite_24, 1023)
                    , new Smiley(R.drawable.cat_0_sprite_25, 1024)
                    , new Smiley(R.drawable.cat_0_sprite_26, 1025)
                    , new Smiley(R.drawable.cat_0_sprite_27, 1026)
                    , new Smiley(R.drawable.cat_0_sprite_28, 1027)
                    , new Smiley(R.drawable.cat_0_sprite_29, 1028)
                    , new Smiley(R.drawable.cat_0_sprite_30, 1029)
                    , new Smiley(R.drawable.cat_0_sprite_31, 1030)
                    , new Smiley(R.drawable.cat_0_sprite_32, 1031)
                    , new Smiley(R.drawable.cat_0_sprite_33, 1032)
                    , new Smiley(R.drawable.cat_0_sprite_34, 1033)
                    , new Smiley(R.drawable.cat_0_sprite_35, 1034)
                    , new Smiley(R.drawable.cat_0_sprite_36, 1035)
                    , new Smiley(R.drawable.cat_0_sprite_37, 1036)
                    , new Smiley(R.drawable.cat_0_sprite_38, 1037)
                    , new Smiley(R.drawable.cat_0_sprite_39, 1038)
                    , new Smiley(R.drawable.cat_0_sprite_40, 1039)
                    , new Smiley(R.drawable.cat_0_sprite_41, 1040)
                    , new Smiley(R.drawable.cat_0_sprite_42, 1041)
                    , new Smiley(R.drawable.cat_0_sprite_43, 1042)
                    , new Smiley(R.drawable.cat_0_sprite_44, 1043)
                    , new Smiley(R.drawable.cat_0_sprite_45, 1044)
                    , new Smiley(R.drawable.cat_0_sprite_46, 1045)
                    , new Smiley(R.drawable.cat_0_sprite_47, 1046)
                    , new Smiley(R.drawable.cat_0_sprite_48, 1047)
                    , new Smiley(R.drawable.cat_0_sprite_49, 1048)
                    , new Smiley(R.drawable.cat_0_sprite_50, 1049)
                    , new Smiley(R.drawable.cat_0_sprite_51, 1050)
                    , new Smiley(R.drawable.cat_0_sprite_52, 1051)
                    , new Smiley(R.drawable.cat_0_sprite_53, 1052)
                    , new Smiley(R.drawable.cat_0_sprite_54, 1053)
                    , new Smiley(R.drawable.cat_0_sprite_55, 1054)
                    , new Smiley(R.drawable.cat_0_sprite_56, 1055)
                    , new Smiley(R.drawable.cat_0_sprite_57, 1056)
                    , new Smiley(R.drawable.cat_0_sprite_58, 1057)
                    , new Smiley(R.drawable.cat_0_sprite_59, 1058)
                    , new Smiley(R.drawable.cat_0_sprite_60, 1059)
                    , new Smiley(R.drawable.cat_0_sprite_61, 1060)
                    , new Smiley(R.drawable.cat_0_sprite_62, 1061)
                    , new Smiley(R.drawable.cat_0_sprite_63, 1062)
                    , new Smiley(R.drawable.cat_0_sprite_64, 1063)
                    , new Smiley(R.drawable.cat_0_sprite_65, 1064)
                    , new Smiley(R.drawable.cat_0_sprite_66, 1065)
                    , new Smiley(R.drawable.cat_0_sprite_67, 1066)
                    , new Smiley(R.drawable.cat_0_sprite_68, 1067)
                    , new Smiley(R.drawable.cat_0_sprite_69, 1068)
                    , new Smiley(R.drawable.cat_0_sprite_70, 1069)
                    , new Smiley(R.drawable.cat_0_sprite_71, 1070)
                    , new Smiley(R.drawable.cat_0_sprite_72, 1071)
                    , new Smiley(R.drawable.cat_0_sprite_73, 1072)
                    , new Smiley(R.drawable.cat_0_sprite_74, 1073)
                    , new Smiley(R.drawable.cat_0_sprite_75, 1074)
                    , new Smiley(R.drawable.cat_0_sprite_76, 1075)
                    , new Smiley(R.drawable.cat_0_sprite_77, 1076)
                    , new Smiley(R.drawable.cat_0_sprite_78, 1077)
                    , new Smiley(R.drawable.cat_0_sprite_79, 1078)
                    , new Smiley(R.drawable.cat_0_sprite_80, 1079)
                    , new Smiley(R.drawable.cat_0_sprite_81, 1080)
                    , new Smiley(R.drawable.cat_0_sprite_82, 1081)
                    , new Smiley(R.drawable.cat_0_sprite_83, 1082)
                    , new Smiley(R.drawable.cat_0_sprite_84, 1083)
                    , new Smiley(R.drawable.cat_0_sprite_85, 1084)
                    , new Smiley(R.drawable.cat_0_sprite_86, 1085)
                    , new Smiley(R.drawable.cat_0_sprite_87, 1086)
                    , new Smiley(R.drawable.cat_0_sprite_88, 1087)
                    , new Smiley(R.drawable.cat_0_sprite_89, 1088)
                    , new Smiley(R.drawable.cat_0_sprite_90, 1089)
                    , new Smiley(R.drawable.cat_0_sprite_91, 1090)
                    , new Smiley(R.drawable.cat_0_sprite_92, 1091)
                    , new Smiley(R.drawable.cat_0_sprite_93, 1092)
                    , new Smiley(R.drawable.cat_0_sprite_94, 1093)
                    , new Smiley(R.drawable.cat_0_sprite_95, 1094)
                    , new Smiley(R.drawable.cat_0_sprite_96, 1095)
                    , new Smiley(R.drawable.cat_0_sprite_97, 1096)
                    , new Smiley(R.drawable.cat_0_sprite_98, 1097)
                    , new Smiley(R.drawable.cat_0_sprite_99, 1098)
                    , new Smiley(R.drawable.cat_0_sprite_100, 1099)
                    , new Smiley(R.drawable.cat_0_sprite_101, 1100)
                    , new Smiley(R.drawable.cat_0_sprite_102, 1101)
                    , new Smiley(R.drawable.cat_0_sprite_103, 1102)
                    , new Smiley(R.drawable.cat_0_sprite_104, 1103)
                    , new Smiley(R.drawable.cat_0_sprite_105, 1104)
                    , new Smiley(R.drawable.cat_0_sprite_106, 1105)
                    , new Smiley(R.drawable.cat_0_sprite_107, 1106)
                    , new Smiley(R.drawable.cat_0_sprite_108, 1107)
                    , new Smiley(R.drawable.cat_0_sprite_109, 1108)
                    , new Smiley(R.drawable.cat_0_sprite_110, 1109)
                    , new Smiley(R.drawable.cat_0_sprite_111, 1110)
                    , new Smiley(R.drawable.cat_0_sprite_112, 1111)
                    , new Smiley(R.drawable.cat_0_sprite_113, 1112)
                    , new Smiley(R.drawable.cat_0_sprite_114, 1113)
                    , new Smiley(R.drawable.cat_0_sprite_115, 1114)
                    , new Smiley(R.drawable.cat_0_sprite_116, 1115)
                    , new Smiley(R.drawable.cat_0_sprite_117, 1116)
                    , new Smiley(R.drawable.cat_0_sprite_118, 1117)
                    , new Smiley(R.drawable.cat_0_sprite_119, 1118)
                    , new Smiley(R.drawable.cat_0_sprite_120, 1119)
                    , new Smiley(R.drawable.cat_0_sprite_121, 1120)
                    , new Smiley(R.drawable.cat_0_sprite_122, 1121)
                    , new Smiley(R.drawable.cat_0_sprite_123, 1122)
                    , new Smiley(R.drawable.cat_0_sprite_124, 1123)
                    , new Smiley(R.drawable.cat_0_sprite_125, 1124)
                    , new Smiley(R.drawable.cat_0_sprite_126, 1125)
                    , new Smiley(R.drawable.cat_0_sprite_127, 1126)
                    , new Smiley(R.drawable.cat_0_sprite_128, 1127)
                    , new Smiley(R.drawable.cat_0_sprite_129, 1128)
                    , new Smiley(R.drawable.cat_0_sprite_130, 1129)
                    , new Smiley(R.drawable.cat_0_sprite_131, 1130)
                    , new Smiley(R.drawable.cat_0_sprite_132, 1131)
                    , new Smiley(R.drawable.cat_0_sprite_133, 1132)
                    , new Smiley(R.drawable.cat_0_sprite_134, 1133)
                    , new Smiley(R.drawable.cat_0_sprite_135, 1134)
                    , new Smiley(R.drawable.cat_0_sprite_136, 1135)
                    , new Smiley(R.drawable.cat_0_sprite_137, 1136)
                    , new Smiley(R.drawable.cat_0_sprite_138, 1137)
                    , new Smiley(R.drawable.cat_0_sprite_139, 1138)
                    , new Smiley(R.drawable.cat_0_sprite_140, 1139)
                    , new Smiley(R.drawable.cat_0_sprite_141, 1140)
                    , new Smiley(R.drawable.cat_0_sprite_142, 1141)
                    , new Smiley(R.drawable.cat_0_sprite_143, 1142)
                    , new Smiley(R.drawable.cat_0_sprite_144, 1143)
                    , new Smiley(R.drawable.cat_0_sprite_145, 1144)
                    , new Smiley(R.drawable.cat_0_sprite_146, 1145)
                    , new Smiley(R.drawable.cat_0_sprite_147, 1146)
                    , new Smiley(R.drawable.cat_0_sprite_148, 1147)
                    , new Smiley(R.drawable.cat_0_sprite_149, 1148)
                    , new Smiley(R.drawable.cat_0_sprite_150, 1149)
                    , new Smiley(R.drawable.cat_0_sprite_151, 1150)
                    , new Smiley(R.drawable.cat_0_sprite_152, 1151)
                    , new Smiley(R.drawable.cat_0_sprite_153, 1152)
                    , new Smiley(R.drawable.cat_0_sprite_154, 1153)
                    , new Smiley(R.drawable.cat_0_sprite_155, 1154)
                    , new Smiley(R.drawable.cat_0_sprite_156, 1155)
                    , new Smiley(R.drawable.cat_0_sprite_157, 1156)
                    , new Smiley(R.drawable.cat_0_sprite_158, 1157)
                    , new Smiley(R.drawable.cat_0_sprite_159, 1158)
                    , new Smiley(R.drawable.cat_0_sprite_160, 1159)
                    , new Smiley(R.drawable.cat_0_sprite_161, 1160)
                    , new Smiley(R.drawable.cat_0_sprite_162, 1161)
                    , new Smiley(R.drawable.cat_0_sprite_163, 1162)
                    , new Smiley(R.drawable.cat_0_sprite_164, 1163)
                    , new Smiley(R.drawable.cat_0_sprite_165, 1164)
                    , new Smiley(R.drawable.cat_0_sprite_166, 1165)
                    , new Smiley(R.drawable.cat_0_sprite_167, 1166)
                    , new Smiley(R.drawable.cat_0_sprite_168, 1167)
                    , new Smiley(R.drawable.cat_0_sprite_169, 1168)
                    , new Smiley(R.drawable.cat_0_sprite_170, 1169)
                    , new Smiley(R.drawable.cat_0_sprite_171, 1170)
                    , new Smiley(R.drawable.cat_0_sprite_172, 1171)
                    , new Smiley(R.drawable.cat_0_sprite_173, 1172)
                    , new Smiley(R.drawable.cat_0_sprite_174, 1173)
                    , new Smiley(R.drawable.cat_0_sprite_175, 1174)
                    , new Smiley(R.drawable.cat_0_sprite_176, 1175)
                    , new Smiley(R.drawable.cat_0_sprite_177, 1176)
                    , new Smiley(R.drawable.cat_0_sprite_178, 1177)
                    , new Smiley(R.drawable.cat_0_sprite_179, 1178)
                    , new Smiley(R.drawable.cat_0_sprite_180, 1179)
                    , new Smiley(R.drawable.cat_0_sprite_181, 1180)
                    , new Smiley(R.drawable.cat_0_sprite_182, 1181)
                    , new Smiley(R.drawable.cat_0_smiley_37, 36)
                    , new Smiley(R.drawable.cat_0_smiley_38, 37)
                    , new Smiley(R.drawable.cat_0_smiley_39, 38)
                    , new Smiley(R.drawable.cat_0_smiley_40, 39)
                    , new Smiley(R.drawable.cat_0_smiley_41, 40)
                    , new Smiley(R.drawable.cat_0_smiley_42, 41)
                    , new Smiley(R.drawable.cat_0_smiley_54, 53)
                    , new Smiley(R.drawable.cat_0_smiley_55, 54)
                    , new Smiley(R.drawable.cat_0_smiley_56, 55)
                    , new Smiley(R.drawable.cat_0_smiley_57, 56)
                    , new Smiley(R.drawable.cat_0_smiley_58, 57)
                    , new Smiley(R.drawable.cat_0_smiley_59, 58)
                    , new Smiley(R.drawable.cat_0_smiley_60, 59)
                    , new Smiley(R.drawable.cat_0_smiley_61, 60)
                    , new Smiley(R.drawable.cat_0_smiley_62, 61)
                    , new Smiley(R.drawable.cat_0_smiley_63, 62)
                    , new Smiley(R.drawable.cat_0_smiley_64, 63)
                    , new Smiley(R.drawable.cat_0_smiley_65, 64)
                    , new Smiley(R.drawable.cat_0_smiley_66, 65)
                    , new Smiley(R.drawable.cat_0_smiley_67, 66)
                    , new Smiley(R.drawable.cat_0_smiley_68, 67)
                    , new Smiley(R.drawable.cat_0_smiley_69, 68)
            },
            {//category 1
                    new Smiley(R.drawable.cat_1_sprite_1, 1182)
                    , new Smiley(R.drawable.cat_1_sprite_2, 1183)
                    , new Smiley(R.drawable.cat_1_sprite_3, 1184)
                    , new Smiley(R.drawable.cat_1_sprite_4, 1185)
                    , new Smiley(R.drawable.cat_1_sprite_5, 1186)
                    , new Smiley(R.drawable.cat_1_sprite_6, 1187)
                    , new Smiley(R.drawable.cat_1_sprite_7, 1188)
                    , new Smiley(R.drawable.cat_1_sprite_8, 1189)
                    , new Smiley(R.drawable.cat_1_sprite_9, 1190)
                    , new Smiley(R.drawable.cat_1_sprite_10, 1191)
                    , new Smiley(R.drawable.cat_1_sprite_11, 1192)
                    , new Smiley(R.drawable.cat_1_sprite_12, 1193)
                    , new Smiley(R.drawable.cat_1_sprite_13, 1194)
                    , new Smiley(R.drawable.cat_1_sprite_14, 1195)
                    , new Smiley(R.drawable.cat_1_sprite_15, 1196)
                    , new Smiley(R.drawable.cat_1_sprite_16, 1197)
                    , new Smiley(R.drawable.cat_1_sprite_17, 1198)
                    , new Smiley(R.drawable.cat_1_sprite_18, 1199)
                    , new Smiley(R.drawable.cat_1_sprite_19, 1200)
                    , new Smiley(R.drawable.cat_1_sprite_20, 1201)
                    , new Smiley(R.drawable.cat_1_sprite_21, 1202)
                    , new Smiley(R.drawable.cat_1_sprite_22, 1203)
                    , new Smiley(R.drawable.cat_1_sprite_23, 1204)
                    , new Smiley(R.drawable.cat_1_sprite_24, 1205)
                    , new Smiley(R.drawable.cat_1_sprite_25, 1206)
                    , new Smiley(R.drawable.cat_1_sprite_26, 1207)
                    , new Smiley(R.drawable.cat_1_sprite_27, 1208)
                    , new Smiley(R.drawable.cat_1_sprite_28, 1209)
                    , new Smiley(R.drawable.cat_1_sprite_29, 1210)
                    , new Smiley(R.drawable.cat_1_sprite_30, 1211)
                    , new Smiley(R.drawable.cat_1_sprite_31, 1212)
                    , new Smiley(R.drawable.cat_1_sprite_32, 1213)
                    , new Smiley(R.drawable.cat_1_sprite_33, 1214)
                    , new Smiley(R.drawable.cat_1_sprite_34, 1215)
                    , new Smiley(R.drawable.cat_1_sprite_35, 1216)
                    , new Smiley(R.drawable.cat_1_sprite_36, 1217)
                    , new Smiley(R.drawable.cat_1_sprite_37, 1218)
                    , new Smiley(R.drawable.cat_1_sprite_38, 1219)
                    , new Smiley(R.drawable.cat_1_sprite_39, 1220)
                    , new Smiley(R.drawable.cat_1_sprite_40, 1221)
                    , new Smiley(R.drawable.cat_1_sprite_41, 1222)
                    , new Smiley(R.drawable.cat_1_sprite_42, 1223)
                    , new Smiley(R.drawable.cat_1_sprite_43, 1224)
                    , new Smiley(R.drawable.cat_1_sprite_44, 1225)
                    , new Smiley(R.drawable.cat_1_sprite_45, 1226)
                    , new Smiley(R.drawable.cat_1_sprite_46, 1227)
                    , new Smiley(R.drawable.cat_1_sprite_47, 1228)
                    , new Smiley(R.drawable.cat_1_sprite_48, 1229)
                    , new Smiley(R.drawable.cat_1_sprite_49, 1230)
                    , new Smiley(R.drawable.cat_1_sprite_50, 1231)
                    , new Smiley(R.drawable.cat_1_sprite_51, 1232)
                    , new Smiley(R.drawable.cat_1_sprite_52, 1233)
                    , new Smiley(R.drawable.cat_1_sprite_53, 1234)
                    , new Smiley(R.drawable.cat_1_sprite_54, 1235)
                    , new Smiley(R.drawable.cat_1_sprite_55, 1236)
                    , new Smiley(R.drawable.cat_1_sprite_56, 1237)
                    , new Smiley(R.drawable.cat_1_sprite_57, 1238)
                    , new Smiley(R.drawable.cat_1_sprite_58, 1239)
                    , new Smiley(R.drawable.cat_1_sprite_59, 1240)
                    , new Smiley(R.drawable.cat_1_sprite_60, 1241)
                    , new Smiley(R.drawable.cat_1_sprite_61, 1242)
                    , new Smiley(R.drawable.cat_1_sprite_62, 1243)
                    , new Smiley(R.drawable.cat_1_sprite_63, 1244)
                    , new Smiley(R.drawable.cat_1_sprite_64, 1245)
                    , new Smiley(R.drawable.cat_1_sprite_65, 1246)
                    , new Smiley(R.drawable.cat_1_sprite_66, 1247)
                    , new Smiley(R.drawable.cat_1_sprite_67, 1248)
                    , new Smiley(R.drawable.cat_1_sprite_68, 1249)
                    , new Smiley(R.drawable.cat_1_sprite_69, 1250)
                    , new Smiley(R.drawable.cat_1_sprite_70, 1251)
                    , new Smiley(R.drawable.cat_1_sprite_71, 1252)
                    , new Smiley(R.drawable.cat_1_sprite_72, 1253)
                    , new Smiley(R.drawable.cat_1_sprite_73, 1254)
                    , new Smiley(R.drawable.cat_1_sprite_74, 1255)
                    , new Smiley(R.drawable.cat_1_sprite_75, 1256)
                    , new Smiley(R.drawable.cat_1_sprite_76, 1257)
                    , new Smiley(R.drawable.cat_1_sprite_77, 1258)
                    , new Smiley(R.drawable.cat_1_sprite_78, 1259)
                    , new Smiley(R.drawable.cat_1_sprite_79, 1260)
                    , new Smiley(R.drawable.cat_1_sprite_80, 1261)
                    , new Smiley(R.drawable.cat_1_sprite_81, 1262)
                    , new Smiley(R.drawable.cat_1_sprite_82, 1263)
                    , new Smiley(R.drawable.cat_1_sprite_83, 1264)
                    , new Smiley(R.drawable.cat_1_sprite_84, 1265)
                    , new Smiley(R.drawable.cat_1_sprite_85, 1266)
                    , new Smiley(R.drawable.cat_1_sprite_86, 1267)
                    , new Smiley(R.drawable.cat_1_sprite_87, 1268)
                    , new Smiley(R.drawable.cat_1_sprite_88, 1269)
                    , new Smiley(R.drawable.cat_1_sprite_89, 1270)
                    , new Smiley(R.drawable.cat_1_sprite_90, 1271)
                    , new Smiley(R.drawable.cat_1_sprite_91, 1272)
                    , new Smiley(R.drawable.cat_1_sprite_92, 1273)
                    , new Smiley(R.drawable.cat_1_sprite_93, 1274)
                    , new Smiley(R.drawable.cat_1_sprite_94, 1275)
                    , new Smiley(R.drawable.cat_1_sprite_95, 1276)
                    , new Smiley(R.drawable.cat_1_sprite_96, 1277)
                    , new Smiley(R.drawable.cat_1_sprite_97, 1278)
                    , new Smiley(R.drawable.cat_1_sprite_98, 1279)
                    , new Smiley(R.drawable.cat_1_sprite_99, 1280)
                    , new Smiley(R.drawable.cat_1_sprite_100, 1281)
                    , new Smiley(R.drawable.cat_1_sprite_101, 1282)
                    , new Smiley(R.drawable.cat_1_sprite_102, 1283)
                    , new Smiley(R.drawable.cat_1_sprite_103, 1284)
                    , new Smiley(R.drawable.cat_1_sprite_104, 1285)
                    , new Smiley(R.drawable.cat_1_sprite_105, 1286)
                    , new Smiley(R.drawable.cat_1_sprite_106, 1287)
                    , new Smiley(R.drawable.cat_1_sprite_107, 1288)
                    , new Smiley(R.drawable.cat_1_sprite_108, 1289)
                    , new Smiley(R.drawable.cat_1_sprite_109, 1290)
                    , new Smiley(R.drawable.cat_1_sprite_110, 1291)
                    , new Smiley(R.drawable.cat_1_sprite_111, 1292)
                    , new Smiley(R.drawable.cat_1_sprite_112, 1293)
            },
            {//category 2
                    new Smiley(R.drawable.cat_2_sprite_1, 1294)
                    , new Smiley(R.drawable.cat_2_sprite_2, 1295)
                    , new Smiley(R.drawable.cat_2_sprite_3, 1296)
                    , new Smiley(R.drawable.cat_2_sprite_4, 1297)
                    , new Smiley(R.drawable.cat_2_sprite_5, 1298)
                    , new Smiley(R.drawable.cat_2_sprite_6, 1299)
                    , new Smiley(R.drawable.cat_2_sprite_7, 1300)
                    , new Smiley(R.drawable.cat_2_sprite_8, 1301)
                    , new Smiley(R.drawable.cat_2_sprite_9, 1302)
                    , new Smiley(R.drawable.cat_2_sprite_10, 1303)
                    , new Smiley(R.drawable.cat_2_sprite_11, 1304)
                    , new Smiley(R.drawable.cat_2_sprite_12, 1305)
                    , new Smiley(R.drawable.cat_2_sprite_13, 1306)
                    , new Smiley(R.drawable.cat_2_sprite_14, 1307)
                    , new Smiley(R.drawable.cat_2_sprite_15, 1308)
                    , new Smiley(R.drawable.cat_2_sprite_16, 1309)
                    , new Smiley(R.drawable.cat_2_sprite_17, 1310)
                    , new Smiley(R.drawable.cat_2_sprite_18, 1311)
                    , new Smiley(R.drawable.cat_2_sprite_19, 1312)
                    , new Smiley(R.drawable.cat_2_sprite_20, 1313)
                    , new Smiley(R.drawable.cat_2_sprite_21, 1314)
                    , new Smiley(R.drawable.cat_2_sprite_22, 1315)
                    , new Smiley(R.drawable.cat_2_sprite_23, 1316)
                    , new Smiley(R.drawable.cat_2_sprite_24, 1317)
                    , new Smiley(R.drawable.cat_2_sprite_25, 1318)
                    , new Smiley(R.drawable.cat_2_sprite_26, 1319)
                    , new Smiley(R.drawable.cat_2_sprite_27, 1320)
                    , new Smiley(R.drawable.cat_2_sprite_28, 1321)
                    , new Smiley(R.drawable.cat_2_sprite_29, 1322)
                    , new Smiley(R.drawable.cat_2_sprite_30, 1323)
                    , new Smiley(R.drawable.cat_2_sprite_31, 1324)
                    , new Smiley(R.drawable.cat_2_sprite_32, 1325)
                    , new Smiley(R.drawable.cat_2_sprite_33, 1326)
                    , new Smiley(R.drawable.cat_2_sprite_34, 1327)
                    , new Smiley(R.drawable.cat_2_sprite_35, 1328)
                    , new Smiley(R.drawable.cat_2_sprite_36, 1329)
                    , new Smiley(R.drawable.cat_2_sprite_37, 1330)
                    , new Smiley(R.drawable.cat_2_sprite_38, 1331)
                    , new Smiley(R.drawable.cat_2_sprite_39, 1332)
                    , new Smiley(R.drawable.cat_2_sprite_40, 1333)
                    , new Smiley(R.drawable.cat_2_sprite_41, 1334)
                    , new Smiley(R.drawable.cat_2_sprite_42, 1335)
                    , new Smiley(R.drawable.cat_2_sprite_43, 1336)
                    , new Smiley(R.drawable.cat_2_sprite_44, 1337)
                    , new Smiley(R.drawable.cat_2_sprite_45, 1338)
                    , new Smiley(R.drawable.cat_2_sprite_46, 1339)
                    , new Smiley(R.drawable.cat_2_sprite_47, 1340)
                    , new Smiley(R.drawable.cat_2_sprite_48, 1341)
                    , new Smiley(R.drawable.cat_2_sprite_49, 1342)
                    , new Smiley(R.drawable.cat_2_sprite_50, 1343)
                    , new Smiley(R.drawable.cat_2_sprite_51, 1344)
                    , new Smiley(R.drawable.cat_2_sprite_52, 1345)
                    , new Smiley(R.drawable.cat_2_sprite_53, 1346)
                    , new Smiley(R.drawable.cat_2_sprite_54, 1347)
                    , new Smiley(R.drawable.cat_2_sprite_55, 1348)
                    , new Smiley(R.drawable.cat_2_sprite_56, 1349)
                    , new Smiley(R.drawable.cat_2_sprite_57, 1350)
                    , new Smiley(R.drawable.cat_2_sprite_58, 1351)
                    , new Smiley(R.drawable.cat_2_sprite_59, 1352)
                    , new Smiley(R.drawable.cat_2_sprite_60, 1353)
                    , new Smiley(R.drawable.cat_2_sprite_61, 1354)
                    , new Smiley(R.drawable.cat_2_sprite_62, 1355)
                    , new Smiley(R.drawable.cat_2_sprite_63, 1356)
                    , new Smiley(R.drawable.cat_2_sprite_64, 1357)
                    , new Smiley(R.drawable.cat_2_sprite_65, 1358)
                    , new Smiley(R.drawable.cat_2_sprite_66, 1359)
                    , new Smiley(R.drawable.cat_2_sprite_67, 1360)
                    , new Smiley(R.drawable.cat_2_sprite_68, 1361)
                    , new Smiley(R.drawable.cat_2_sprite_69, 1362)
                    , new Smiley(R.drawable.cat_2_sprite_70, 1363)
                    , new Smiley(R.drawable.cat_2_sprite_71, 1364)
                    , new Smiley(R.drawable.cat_2_sprite_72, 1365)
                    , new Smiley(R.drawable.cat_2_sprite_73, 1366)
                    , new Smiley(R.drawable.cat_2_sprite_74, 1367)
                    , new Smiley(R.drawable.cat_2_sprite_75, 1368)
                    , new Smiley(R.drawable.cat_2_sprite_76, 1369)
                    , new Smiley(R.drawable.cat_2_sprite_77, 1370)
                    , new Smiley(R.drawable.cat_2_sprite_78, 1371)
                    , new Smiley(R.drawable.cat_2_sprite_79, 1372)
                    , new Smiley(R.drawable.cat_2_sprite_80, 1373)
                    , new Smiley(R.drawable.cat_2_sprite_81, 1374)
                    , new Smiley(R.drawable.cat_2_sprite_82, 1375)
                    , new Smiley(R.drawable.cat_2_sprite_83, 1376)
                    , new Smiley(R.drawable.cat_2_sprite_84, 1377)
                    , new Smiley(R.drawable.cat_2_sprite_85, 1378)
                    , new Smiley(R.drawable.cat_2_sprite_86, 1379)
                    , new Smiley(R.drawable.cat_2_sprite_87, 1380)
                    , new Smiley(R.drawable.cat_2_sprite_88, 1381)
                    , new Smiley(R.drawable.cat_2_sprite_89, 1382)
                    , new Smiley(R.drawable.cat_2_sprite_90, 1383)
                    , new Smiley(R.drawable.cat_2_sprite_91, 1384)
                    , new Smiley(R.drawable.cat_2_sprite_92, 1385)
                    , new Smiley(R.drawable.cat_2_sprite_93, 1386)
                    , new Smiley(R.drawable.cat_2_sprite_94, 1387)
                    , new Smiley(R.drawable.cat_2_sprite_95, 1388)
                    , new Smiley(R.drawable.cat_2_sprite_96, 1389)
                    , new Smiley(R.drawable.cat_2_sprite_97, 1390)
                    , new Smiley(R.drawable.cat_2_sprite_98, 1391)
                    , new Smiley(R.drawable.cat_2_sprite_99, 1392)
                    , new Smiley(R.drawable.cat_2_sprite_100, 1393)
                    , new Smiley(R.drawable.cat_2_sprite_101, 1394)
                    , new Smiley(R.drawable.cat_2_sprite_102, 1395)
                    , new Smiley(R.drawable.cat_2_sprite_103, 1396)
                    , new Smiley(R.drawable.cat_2_sprite_104, 1397)
                    , new Smiley(R.drawable.cat_2_sprite_105, 1398)
                    , new Smiley(R.drawable.cat_2_sprite_106, 1399)
                    , new Smiley(R.drawable.cat_2_sprite_107, 1400)
                    , new Smiley(R.drawable.cat_2_sprite_108, 1401)
                    , new Smiley(R.drawable.cat_2_sprite_109, 1402)
                    , new Smiley(R.drawable.cat_2_sprite_110, 1403)
                    , new Smiley(R.drawable.cat_2_sprite_111, 1404)
                    , new Smiley(R.drawable.cat_2_sprite_112, 1405)
                    , new Smiley(R.drawable.cat_2_sprite_113, 1406)
                    , new Smiley(R.drawable.cat_2_sprite_114, 1407)
                    , new Smiley(R.drawable.cat_2_sprite_115, 1408)
                    , new Smiley(R.drawable.cat_2_sprite_116, 1409)
                    , new Smiley(R.drawable.cat_2_sprite_117, 1410)
                    , new Smiley(R.drawable.cat_2_sprite_118, 1411)
                    , new Smiley(R.drawable.cat_2_sprite_119, 1412)
                    , new Smiley(R.drawable.cat_2_sprite_120, 1413)
                    , new Smiley(R.drawable.cat_2_sprite_121, 1414)
                    , new Smiley(R.drawable.cat_2_sprite_122, 1415)
                    , new Smiley(R.drawable.cat_2_sprite_123, 1416)
                    , new Smiley(R.drawable.cat_2_sprite_124, 1417)
                    , new Smiley(R.drawable.cat_2_sprite_125, 1418)
                    , new Smiley(R.drawable.cat_2_sprite_126, 1419)
                    , new Smiley(R.drawable.cat_2_sprite_127, 1420)
                    , new Smiley(R.drawable.cat_2_sprite_128, 1421)
                    , new Smiley(R.drawable.cat_2_sprite_129, 1422)
                    , new Smiley(R.drawable.cat_2_sprite_130, 1423)
                    , new Smiley(R.drawable.cat_2_sprite_131, 1424)
                    , new Smiley(R.drawable.cat_2_sprite_132, 1425)
                    , new Smiley(R.drawable.cat_2_sprite_133, 1426)
                    , new Smiley(R.drawable.cat_2_sprite_134, 1427)
                    , new Smiley(R.drawable.cat_2_sprite_135, 1428)
                    , new Smiley(R.drawable.cat_2_sprite_136, 1429)
                    , new Smiley(R.drawable.cat_2_sprite_137, 1430)
                    , new Smiley(R.drawable.cat_2_sprite_138, 1431)
                    , new Smiley(R.drawable.cat_2_sprite_139, 1432)
                    , new Smiley(R.drawable.cat_2_sprite_140, 1433)
                    , new Smiley(R.drawable.cat_2_sprite_141, 1434)
                    , new Smiley(R.drawable.cat_2_sprite_142, 1435)
                    , new Smiley(R.drawable.cat_2_sprite_143, 1436)
                    , new Smiley(R.drawable.cat_2_sprite_144, 1437)
                    , new Smiley(R.drawable.cat_2_sprite_145, 1438)
                    , new Smiley(R.drawable.cat_2_sprite_146, 1439)
                    , new Smiley(R.drawable.cat_2_sprite_147, 1440)
                    , new Smiley(R.drawable.cat_2_sprite_148, 1441)
                    , new Smiley(R.drawable.cat_2_sprite_149, 1442)
                    , new Smiley(R.drawable.cat_2_sprite_150, 1443)
                    , new Smiley(R.drawable.cat_2_sprite_151, 1444)
                    , new Smiley(R.drawable.cat_2_sprite_152, 1445)
                    , new Smiley(R.drawable.cat_2_sprite_153, 1446)
                    , new Smiley(R.drawable.cat_2_sprite_154, 1447)
                    , new Smiley(R.drawable.cat_2_sprite_155, 1448)
                    , new Smiley(R.drawable.cat_2_sprite_156, 1449)
                    , new Smiley(R.drawable.cat_2_sprite_157, 1450)
                    , new Smiley(R.drawable.cat_2_sprite_158, 1451)
                    , new Smiley(R.drawable.cat_2_sprite_159, 1452)
                    , new Smiley(R.drawable.cat_2_sprite_160, 1453)
                    , new Smiley(R.drawable.cat_2_sprite_161, 1454)
                    , new Smiley(R.drawable.cat_2_sprite_162, 1455)
                    , new Smiley(R.drawable.cat_2_sprite_163, 1456)
                    , new Smiley(R.drawable.cat_2_sprite_164, 1457)
                    , new Smiley(R.drawable.cat_2_sprite_165, 1458)
                    , new Smiley(R.drawable.cat_2_sprite_166, 1459)
                    , new Smiley(R.drawable.cat_2_sprite_167, 1460)
                    , new Smiley(R.drawable.cat_2_sprite_168, 1461)
                    , new Smiley(R.drawable.cat_2_sprite_169, 1462)
                    , new Smiley(R.drawable.cat_2_sprite_170, 1463)
                    , new Smiley(R.drawable.cat_2_sprite_171, 1464)
                    , new Smiley(R.drawable.cat_2_sprite_172, 1465)
                    , new Smiley(R.drawable.cat_2_sprite_173, 1466)
                    , new Smiley(R.drawable.cat_2_sprite_174, 1467)
                    , new Smiley(R.drawable.cat_2_sprite_175, 1468)
                    , new Smiley(R.drawable.cat_2_sprite_176, 1469)
                    , new Smiley(R.drawable.cat_2_sprite_177, 1470)
                    , new Smiley(R.drawable.cat_2_sprite_178, 1471)
                    , new Smiley(R.drawable.cat_2_sprite_179, 1472)
                    , new Smiley(R.drawable.cat_2_sprite_180, 1473)
                    , new Smiley(R.drawable.cat_2_sprite_181, 1474)
                    , new Smiley(R.drawable.cat_2_sprite_182, 1475)
                    , new Smiley(R.drawable.cat_2_sprite_183, 1476)
                    , new Smiley(R.drawable.cat_2_sprite_184, 1477)
                    , new Smiley(R.drawable.cat_2_sprite_185, 1478)
                    , new Smiley(R.drawable.cat_2_sprite_186, 1479)
                    , new Smiley(R.drawable.cat_2_sprite_187, 1480)
                    , new Smiley(R.drawable.cat_2_sprite_188, 1481)
                    , new Smiley(R.drawable.cat_2_sprite_189, 1482)
                    , new Smiley(R.drawable.cat_2_sprite_190, 1483)
                    , new Smiley(R.drawable.cat_2_sprite_191, 1484)
                    , new Smiley(R.drawable.cat_2_sprite_192, 1485)
                    , new Smiley(R.drawable.cat_2_sprite_193, 1486)
                    , new Smiley(R.drawable.cat_2_sprite_194, 1487)
                    , new Smiley(R.drawable.cat_2_sprite_195, 1488)
                    , new Smiley(R.drawable.cat_2_sprite_196, 1489)
                    , new Smiley(R.drawable.cat_2_sprite_197, 1490)
                    , new Smiley(R.drawable.cat_2_sprite_198, 1491)
                    , new Smiley(R.drawable.cat_2_sprite_199, 1492)
                    , new Smiley(R.drawable.cat_2_sprite_200, 1493)
                    , new Smiley(R.drawable.cat_2_sprite_201, 1494)
                    , new Smiley(R.drawable.cat_2_sprite_202, 1495)
                    , new Smiley(R.drawable.cat_2_sprite_203, 1496)
                    , new Smiley(R.drawable.cat_2_sprite_204, 1497)
                    , new Smiley(R.drawable.cat_2_sprite_205, 1498)
                    , new Smiley(R.drawable.cat_2_sprite_206, 1499)
                    , new Smiley(R.drawable.cat_2_sprite_207, 1500)
                    , new Smiley(R.drawable.cat_2_sprite_208, 1501)
                    , new Smiley(R.drawable.cat_2_sprite_209, 1502)
                    , new Smiley(R.drawable.cat_2_sprite_210, 1503)
                    , new Smiley(R.drawable.cat_2_sprite_211, 1504)
                    , new Smiley(R.drawable.cat_2_sprite_212, 1505)
                    , new Smiley(R.drawable.cat_2_sprite_213, 1506)
                    , new Smiley(R.drawable.cat_2_sprite_214, 1507)
                    , new Smiley(R.drawable.cat_2_sprite_215, 1508)
                    , new Smiley(R.drawable.cat_2_sprite_216, 1509)
                    , new Smiley(R.drawable.cat_2_sprite_217, 1510)
                    , new Smiley(R.drawable.cat_2_sprite_218, 1511)
                    , new Smiley(R.drawable.cat_2_sprite_219, 1512)
                    , new Smiley(R.drawable.cat_2_sprite_220, 1513)
                    , new Smiley(R.drawable.cat_2_sprite_221, 1514)
                    , new Smiley(R.drawable.cat_2_sprite_222, 1515)
            },
            {//category 3
                    new Smiley(R.drawable.cat_3_sprite_1, 1516)
                    , new Smiley(R.drawable.cat_3_sprite_2, 1517)
                    , new Smiley(R.drawable.cat_3_sprite_3, 1518)
                    , new Smiley(R.drawable.cat_3_sprite_4, 1519)
                    , new Smiley(R.drawable.cat_3_sprite_5, 1520)
                    , new Smiley(R.drawable.cat_3_sprite_6, 1521)
                    , new Smiley(R.drawable.cat_3_sprite_7, 1522)
                    , new Smiley(R.drawable.cat_3_sprite_8, 1523)
                    , new Smiley(R.drawable.cat_3_sprite_9, 1524)
                    , new Smiley(R.drawable.cat_3_sprite_10, 1525)
                    , new Smiley(R.drawable.cat_3_sprite_11, 1526)
                    , new Smiley(R.drawable.cat_3_sprite_12, 1527)
                    , new Smiley(R.drawable.cat_3_sprite_13, 1528)
                    , new Smiley(R.drawable.cat_3_sprite_14, 1529)
                    , new Smiley(R.drawable.cat_3_sprite_15, 1530)
                    , new Smiley(R.drawable.cat_3_sprite_16, 1531)
                    , new Smiley(R.drawable.cat_3_sprite_17, 1532)
                    , new Smiley(R.drawable.cat_3_sprite_18, 1533)
                    , new Smiley(R.drawable.cat_3_sprite_19, 1534)
                    , new Smiley(R.drawable.cat_3_sprite_20, 1535)
                    , new Smiley(R.drawable.cat_3_sprite_21, 1536)
                    , new Smiley(R.drawable.cat_3_sprite_22, 1537)
                    , new Smiley(R.drawable.cat_3_sprite_23, 1538)
                    , new Smiley(R.drawable.cat_3_sprite_24, 1539)
                    , new Smiley(R.drawable.cat_3_sprite_25, 1540)
                    , new Smiley(R.drawable.cat_3_sprite_26, 1541)
                    , new Smiley(R.drawable.cat_3_sprite_27, 1542)
                    , new Smiley(R.drawable.cat_3_sprite_28, 1543)
                    , new Smiley(R.drawable.cat_3_sprite_29, 1544)
                    , new Smiley(R.drawable.cat_3_sprite_30, 1545)
                    , new Smiley(R.drawable.cat_3_sprite_31, 1546)
                    , new Smiley(R.drawable.cat_3_sprite_32, 1547)
                    , new Smiley(R.drawable.cat_3_sprite_33, 1548)
                    , new Smiley(R.drawable.cat_3_sprite_34, 1549)
                    , new Smiley(R.drawable.cat_3_sprite_35, 1550)
                    , new Smiley(R.drawable.cat_3_sprite_36, 1551)
                    , new Smiley(R.drawable.cat_3_sprite_37, 1552)
                    , new Smiley(R.drawable.cat_3_sprite_38, 1553)
                    , new Smiley(R.drawable.cat_3_sprite_39, 1554)
                    , new Smiley(R.drawable.cat_3_sprite_40, 1555)
                    , new Smiley(R.drawable.cat_3_sprite_41, 1556)
                    , new Smiley(R.drawable.cat_3_sprite_42, 1557)
                    , new Smiley(R.drawable.cat_3_sprite_43, 1558)
                    , new Smiley(R.drawable.cat_3_sprite_44, 1559)
                    , new Smiley(R.drawable.cat_3_sprite_45, 1560)
                    , new Smiley(R.drawable.cat_3_sprite_46, 1561)
                    , new Smiley(R.drawable.cat_3_sprite_47, 1562)
                    , new Smiley(R.drawable.cat_3_sprite_48, 1563)
                    , new Smiley(R.drawable.cat_3_sprite_49, 1564)
                    , new Smiley(R.drawable.cat_3_sprite_50, 1565)
                    , new Smiley(R.drawable.cat_3_sprite_51, 1566)
                    , new Smiley(R.drawable.cat_3_sprite_52, 1567)
                    , new Smiley(R.drawable.cat_3_sprite_53, 1568)
                    , new Smiley(R.drawable.cat_3_sprite_54, 1569)
                    , new Smiley(R.drawable.cat_3_sprite_55, 1570)
                    , new Smiley(R.drawable.cat_3_sprite_56, 1571)
                    , new Smiley(R.drawable.cat_3_sprite_57, 1572)
                    , new Smiley(R.drawable.cat_3_sprite_58, 1573)
                    , new Smiley(R.drawable.cat_3_sprite_59, 1574)
                    , new Smiley(R.drawable.cat_3_sprite_60, 1575)
                    , new Smiley(R.drawable.cat_3_sprite_61, 1576)
                    , new Smiley(R.drawable.cat_3_sprite_62, 1577)
                    , new Smiley(R.drawable.cat_3_sprite_63, 1578)
                    , new Smiley(R.drawable.cat_3_sprite_64, 1579)
                    , new Smiley(R.drawable.cat_3_sprite_65, 1580)
                    , new Smiley(R.drawable.cat_3_sprite_66, 1581)
                    , new Smiley(R.drawable.cat_3_sprite_67, 1582)
                    , new Smiley(R.drawable.cat_3_sprite_68, 1583)
                    , new Smiley(R.drawable.cat_3_sprite_69, 1584)
                    , new Smiley(R.drawable.cat_3_sprite_70, 1585)
                    , new Smiley(R.drawable.cat_3_sprite_71, 1586)
                    , new Smiley(R.drawable.cat_3_sprite_72, 1587)
                    , new Smiley(R.drawable.cat_3_sprite_73, 1588)
                    , new Smiley(R.drawable.cat_3_sprite_74, 1589)
                    , new Smiley(R.drawable.cat_3_sprite_75, 1590)
                    , new Smiley(R.drawable.cat_3_sprite_76, 1591)
                    , new Smiley(R.drawable.cat_3_sprite_77, 1592)
                    , new Smiley(R.drawable.cat_3_sprite_78, 1593)
                    , new Smiley(R.drawable.cat_3_sprite_79, 1594)
                    , new Smiley(R.drawable.cat_3_sprite_80, 1595)
                    , new Smiley(R.drawable.cat_3_sprite_81, 1596)
                    , new Smiley(R.drawable.cat_3_sprite_82, 1597)
                    , new Smiley(R.drawable.cat_3_sprite_83, 1598)
                    , new Smiley(R.drawable.cat_3_sprite_84, 1599)
                    , new Smiley(R.drawable.cat_3_sprite_85, 1600)
                    , new Smiley(R.drawable.cat_3_sprite_86, 1601)
                    , new Smiley(R.drawable.cat_3_sprite_87, 1602)
                    , new Smiley(R.drawable.cat_3_sprite_88, 1603)
                    , new Smiley(R.drawable.cat_3_sprite_89, 1604)
                    , new Smiley(R.drawable.cat_3_sprite_90, 1605)
                    , new Smiley(R.drawable.cat_3_sprite_91, 1606)
                    , new Smiley(R.drawable.cat_3_sprite_92, 1607)
                    , new Smiley(R.drawable.cat_3_sprite_93, 1608)
                    , new Smiley(R.drawable.cat_3_sprite_94, 1609)
                    , new Smiley(R.drawable.cat_3_sprite_95, 1610)
                    , new Smiley(R.drawable.cat_3_sprite_96, 1611)
                    , new Smiley(R.drawable.cat_3_sprite_97, 1612)
                    , new Smiley(R.drawable.cat_3_sprite_98, 1613)
                    , new Smiley(R.drawable.cat_3_sprite_99, 1614)
            },
    };

    /**
     * Private so that getInstance is the only way to obtain an instance. Construction walks every
     * table entry and compiles one regex over all of their codes.
     */
    private SmileyParser() {
        // Must run before buildPattern, which reads smileyResMap.keySet(). If the two lines were
        // swapped, the final field would still be null when buildPattern reads it, and
        // construction would fail with a NullPointerException.
        smileyResMap = buildSmileyToRes();
        // The pattern is derived from the map just assigned, which fixes the rule that every regex
        // match is a map key.
        mPattern = buildPattern();
    }

    /**
     * Returns the shared parser, creating it on the first call. Only that first call pays for
     * walking the tables and compiling the regex. Every later call returns the same object, so the
     * map and pattern are shared by all callers.
     */
    public static SmileyParser getInstance() {
        // The null check followed by the assignment is a plain check-then-act with no locking
        // around it.
        if (instance == null) {
            // The only place the private constructor is called.
            instance = new SmileyParser();
        }
        // On every call after the first, this is the same object that the first call stored.
        return instance;
    }

    /**
     * Builds the code-to-resource map by walking every row of the legacy table and then every row
     * of smileyData, putting each entry's code and resource id. Because HashMap.put replaces the
     * value for a key it already holds, a code that appears more than once keeps the resource id
     * of its last occurrence in this walk order.
     */
    private HashMap<String, Integer> buildSmileyToRes() {
        // A fresh map, private to the singleton once it is returned.
        HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>();
        // Declared outside both loops so the same variable serves the legacy pass and the second
        // pass. Each for statement resets it to 0 before its rows are walked.
        int catId;
        // Rows can have different lengths, so each row's own length bounds the inner loop. Legacy
        // rows hold 47, 24, 48, 36 and 40 entries.
        for (catId = 0; catId < smileyLegacyData.length; catId++) {
            for(int i = 0; i < smileyLegacyData[catId].length; i++) {
                // If two legacy entries share a code, the one reached later overwrites the earlier
                // resource id.
                smileyToRes.put(smileyLegacyData[catId][i].getCode(), smileyLegacyData[catId][i].getResId());
            }
        }
        // This pass runs after the legacy pass, so when a code appears in both tables, the
        // resource id from smileyData is the one kept.
        for (catId = 0; catId < smileyData.length; catId++) {
            // Walks every row of smileyData in order. The rows hold 204, 112, 222 and 99 entries.
            for(int i = 0; i < smileyData[catId].length; i++) {
                // Uses the same getCode/getResId pairing as the legacy pass, so the map does not
                // record which table a key came from.
                smileyToRes.put(smileyData[catId][i].getCode(), smileyData[catId][i].getResId());
            }
        }

        // The map has at least one key, because both tables are non-empty. buildPattern depends on
        // this, since it always expects a trailing separator to replace.
        return smileyToRes;
    }

    /**
     * Produces a pattern of the form (A|B|C...) with one quoted alternative per map key.
     * Pattern.quote keeps characters in a code from acting as regex syntax. Compiling once here
     * avoids recompiling on every parse.
     */
    private Pattern buildPattern() {
        // Build a regex that matches any of the smiley codes, escaping them
        // properly so they will be interpreted literally by the regex matcher.
        StringBuilder patternString = new StringBuilder();
        // The parentheses make a capturing group around the whole alternation. Callers use
        // matcher.group(), which is group 0, and that is the same text as this group.
        patternString.append('(');
        // The alternatives follow HashMap key-set iteration order, which the map does not specify.
        // Java regex alternation takes the first alternative that matches at a given position, not
        // the longest one. So when one code is a prefix of another, which one is matched at that
        // spot depends on this order.
        for (String s : smileyResMap.keySet()) {
            // Pattern.quote wraps the code in \Q...\E, so characters such as '[', '(', '*' or '|'
            // inside a code match themselves instead of changing the regex.
            patternString.append(Pattern.quote(s));
            // Puts a separator after every alternative, including the last. That last one is then
            // replaced by the closing parenthesis. With keys A and B the builder holds "(A|B|" at
            // this point and "(A|B)" after the replace.
            patternString.append('|');
        }
        // Replace the extra '|' with a ')'
        patternString.replace(patternString.length() - 1, patternString.length(), ")");

        // A compiled Pattern is immutable and can be reused. The methods below create a new
        // Matcher from it on each call, because a Matcher keeps its own position state.
        return Pattern.compile(patternString.toString());
    }

    /**
     * Adds ImageSpans to a CharSequence that replace textual smiley codes
     * with a graphical version.
     *
     * @param context Context to get resource from
     * @param text A CharSequence possibly containing smiley codes
     * @return A CharSequence annotated with ImageSpans covering any
     *         recognized smiley codes, or an empty string if text is null.
     */
    public CharSequence addSmileySpans(Context context, CharSequence text) {
        // A null input is mapped to an empty result instead of being passed to the matcher, which
        // would need a non-null sequence.
        if(text != null) {
            // Copies the characters of text into an editable spannable. Because the characters are
            // the same, every offset found by matching text is also a valid offset into builder.
            SpannableStringBuilder builder = new SpannableStringBuilder(text);

            // Matches against the original text, not the builder. setSpan only adds markup, so the
            // offsets in the two stay equal throughout the loop.
            Matcher matcher = mPattern.matcher(text);
            // Each find resumes after the end of the previous match, so matches never overlap. Two
            // codes written back to back are found as two separate matches.
            while (matcher.find()) {

                // matcher.group() is always one of the map's keys, because the pattern is made
                // only from quoted keys. get therefore never returns null here, and unboxing the
                // Integer to int cannot throw.
                int resId = smileyResMap.get(matcher.group());

                // The ImageSpan draws the drawable in place of the characters from start to end.
                // The code characters stay in the builder, so toString() on the result still
                // returns the original text. SPAN_EXCLUSIVE_EXCLUSIVE means text later inserted
                // exactly at the span's start or end is not drawn as part of the image.
                builder.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Returned even when nothing matched. In that case it is an unspanned copy of text
            // that can still be edited.
            return builder;
        }
        else {
            // An immutable empty String, not a builder, so callers must not assume the result is
            // always a SpannableStringBuilder.
            return "";
        }
    }

    /**
     * Counts the non-overlapping code matches in text, using the same pattern and the same
     * left-to-right scan as addSmileySpans. The count therefore equals the number of ImageSpans
     * that method would add to the same text. Unlike addSmileySpans, there is no null check, and
     * Pattern.matcher requires a non-null input.
     */
    public int countSmiley(String text) {
        // Stays zero for an empty string or for text that contains no codes.
        int num = 0;
        // A new matcher on each call, so concurrent or repeated counts do not share scanning
        // position.
        Matcher matcher = mPattern.matcher(text);
        // find continues after each match's end, so overlapping occurrences are not counted twice.
        while (matcher.find()) {
            // For example, text holding two codes separated by plain words returns 2. The same two
            // codes written with nothing between them also return 2.
            num++;
        }

        // The result is never negative and is at most text.length(), since every match consumes at
        // least one character whenever codes are non-empty.
        return num;
    }

    /**
     * Cuts the broken code that a partly deleted smiley leaves: from the last '[' before the cursor
     * up to its ']' (or the cursor, if that ']' is gone). The text after it is kept. Without such
     * a '[' the text is returned as it is.
     */
    public static String cutBrokenSmiley(String text, int cursor) {
        // Searching backward from cursor - 1 looks only at characters before the cursor. When
        // cursor is 0 the search index is -1, lastIndexOf returns -1, and the text comes back
        // unchanged. For "hi [sm" with cursor 6, start is 3.
        int start = text.lastIndexOf('[', cursor - 1);
        // A ']' between that '[' and the cursor means the bracket pair before the cursor is
        // already closed, so there is nothing broken to cut. For "[x]y" with cursor 4, start is 0
        // and the last ']' is at 2, which is greater than 0, so the text is returned unchanged.
        if (start < 0 || text.lastIndexOf(']', cursor - 1) > start)
            return text;
        // Looks for the closing bracket at or after the cursor. This is the ']' that would end the
        // code whose '[' was found before the cursor.
        int close = text.indexOf(']', cursor);
        // The next '[' after the cursor is found so that a ']' belonging to a later code is not
        // taken as this code's end.
        int open = text.indexOf('[', cursor);
        // The cut extends past ']' only when that ']' comes before any later '['. Otherwise the
        // cut stops at the cursor. For "a[b[c]" with cursor 3: close is 5 and open is 3, and since
        // 5 is not less than 3, end is 3. For "hi [sm" with cursor 6, close and open are both -1,
        // so end is 6.
        int end = (close >= 0 && (open < 0 || close < open)) ? close + 1 : cursor;
        // Joins the text before '[' with the text after the cut. "a[bc]d" with cursor 3 gives
        // start 1 and end 5, so the result is "ad". "a[b[c]" with cursor 3 gives "a" + "[c]". "hi
        // [sm" with cursor 6 gives "hi ". When the cut ends at the cursor, cursor must not exceed
        // text.length() or substring throws.
        return text.substring(0, start) + text.substring(end);
    }

    /**
     * Reads only smileyData, so legacy entries can never be returned here. smileyId is the
     * position within the row, not the number passed to the Smiley constructor. getSmiley(1, 0)
     * returns the entry built with 1182, and getSmiley(0, 182) returns the one built with 36.
     */
    public Smiley getSmiley(int catId, int smileyId) {

        // No bounds check of its own. A catId outside 0 to 3, or a smileyId at or past that row's
        // length, throws ArrayIndexOutOfBoundsException.
        return smileyData[catId][smileyId];
    }

    /**
     * Gives the upper bound, exclusive, for smileyId in getSmiley for the same catId. For catId 0
     * it returns 204, and for catId 3 it returns 99.
     */
    public int getSmileyInCategoryCount(int catId) {
        // Rows differ in length, so each category has to be asked for separately. An invalid catId
        // throws ArrayIndexOutOfBoundsException.
        return smileyData[catId].length;
    }

    /**
     * Counts only the rows of smileyData, which gives 4. The five legacy rows are not included, so
     * valid catId values for the getters run from 0 to 3.
     */
    public int getSmileyCategoryCount() {
        // Valid catId values for getSmiley and getSmileyInCategoryCount run from 0 up to one less
        // than this count.
        return smileyData.length;
    }
}

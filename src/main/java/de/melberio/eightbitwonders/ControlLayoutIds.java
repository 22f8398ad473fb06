/*
 * Holds layout resource ids as plain public static int fields, so other code names a layout
 * through a field instead of a generated R constant. The class is abstract and only its static
 * fields are used. The fields are not final, so they are not compile-time constants: each use
 * reads the current value, and an assignment anywhere changes it for every later reader.
 * actionTileLayout feeds ActionTileView, while defaultControlsLayout and the wheel and gear fields
 * are the layouts TouchDisplayRelativeLayout chooses between.
 */
package de.melberio.eightbitwonders;

// layout resource ids
public abstract class ControlLayoutIds {
    /**
     * Values are raw integers, so nothing at build time checks them against the ids the resource
     * compiler assigns; inflating a number that matches no layout fails at runtime with
     * Resources.NotFoundException.
     */
    public static int layout2131492946 = 2131492946;
    public static int layout2131493029 = 2131493029;
    public static int layout2131492948 = 2131492948;
    public static int layout2131493030 = 2131493030;
    public static int layout2131492949 = 2131492949;
    public static int layout2131493032 = 2131493032;
    public static int layout2131492950 = 2131492950;
    public static int layout2131493033 = 2131493033;
    public static int layout2131492952 = 2131492952;
    public static int layout2131493034 = 2131493034;
    public static int layout2131492953 = 2131492953;
    public static int layout2131492954 = 2131492954;
    public static int layout2131492956 = 2131492956;
    public static int layout2131492957 = 2131492957;
    public static int layout2131492958 = 2131492958;
    public static int layout2131492959 = 2131492959;
    public static int layout2131492961 = 2131492961;
    public static int layout2131492962 = 2131492962;
    public static int layout2131492963 = 2131492963;
    public static int layout2131492964 = 2131492964;
    public static int layout2131492965 = 2131492965;
    public static int layout2131492966 = 2131492966;
    public static int layout2131492969 = 2131492969;
    public static int layout2131492970 = 2131492970;
    public static int layout2131492971 = 2131492971;
    public static int layout2131492972 = 2131492972;
    public static int layout2131492992 = 2131492992;
    public static int layout2131492993 = 2131492993;
    /**
     * Inflated with an ActionTileView as the root, so its views become the tile's children; it
     * must contain tileIcon, tileTitle and tileDescription, which the tile constructor looks up
     * and casts.
     */
    public static int actionTileLayout = 2131492997;
    /**
     * Used twice: when the layout is built and no controlsContainer exists yet, and by
     * inflateControlsFor whenever neither a stick nor a gear joystick was chosen, which includes
     * the case where the touch joystick is disabled.
     */
    public static int defaultControlsLayout = 2131492998;
    /**
     * Wheel layouts are picked when inflateControlsFor settles on a StickJoystick; isPrimaryLayout
     * on the chosen joystick decides between this one and wheelLayoutSecondary.
     */
    public static int wheelLayoutPrimary = 2131492999;
    public static int layout2131492892 = 2131492892;
    public static int wheelLayoutSecondary = 2131493000;
    public static int layout2131492893 = 2131492893;
    /**
     * Gear layouts are picked when inflateControlsFor settles on a GearJoystick and no
     * StickJoystick; isPrimaryLayout again chooses primary or secondary.
     */
    public static int gearLayoutPrimary = 2131493001;
    public static int layout2131492894 = 2131492894;
    public static int gearLayoutSecondary = 2131493002;
    public static int layout2131492895 = 2131492895;
    public static int layout2131493003 = 2131493003;
    public static int layout2131492896 = 2131492896;
    public static int layout2131493004 = 2131493004;
    public static int layout2131492897 = 2131492897;
    public static int layout2131493005 = 2131493005;
    public static int layout2131492903 = 2131492903;
    public static int layout2131493006 = 2131493006;
    public static int layout2131492919 = 2131492919;
    public static int layout2131493007 = 2131493007;
    public static int layout2131492920 = 2131492920;
    public static int layout2131493008 = 2131493008;
    public static int layout2131492921 = 2131492921;
    public static int layout2131493009 = 2131493009;
    public static int layout2131492922 = 2131492922;
    public static int layout2131493010 = 2131493010;
    public static int layout2131492923 = 2131492923;
    public static int layout2131493011 = 2131493011;
    public static int layout2131492924 = 2131492924;
    public static int layout2131493012 = 2131493012;
    public static int layout2131492927 = 2131492927;
    public static int layout2131493013 = 2131493013;
    public static int layout2131492928 = 2131492928;
    public static int layout2131493014 = 2131493014;
    public static int layout2131492929 = 2131492929;
    public static int layout2131493016 = 2131493016;
    public static int layout2131492930 = 2131492930;
    public static int layout2131493018 = 2131493018;
    public static int layout2131492932 = 2131492932;
    public static int layout2131493019 = 2131493019;
    public static int layout2131492933 = 2131492933;
    public static int layout2131493020 = 2131493020;
    public static int layout2131492934 = 2131492934;
    public static int layout2131493021 = 2131493021;
    public static int layout2131492935 = 2131492935;
    public static int layout2131493022 = 2131493022;
    public static int layout2131492936 = 2131492936;
    public static int layout2131493023 = 2131493023;
    public static int layout2131492937 = 2131492937;
    public static int layout2131493024 = 2131493024;
    public static int layout2131492938 = 2131492938;
    public static int layout2131493026 = 2131493026;
    public static int layout2131492940 = 2131492940;
    public static int layout2131493027 = 2131493027;
    public static int layout2131492945 = 2131492945;
    public static int layout2131493028 = 2131493028;
}

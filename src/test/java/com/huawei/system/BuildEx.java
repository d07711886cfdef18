package com.huawei.system;

// Test double of the system class EGame.isHarmonyOs reads by reflection; brand is set by the test.
public class BuildEx {
    public static String brand = "EMUI";

    public static String getOsBrand() {
        return brand;
    }
}

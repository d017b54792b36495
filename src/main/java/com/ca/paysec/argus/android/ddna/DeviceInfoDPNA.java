/*
 * Records, per attribute code, why its value is missing, as one string field per code named by
 * that code. A collector sets specific reasons through the setters, and addNonReadableDeviceParams
 * then fills RE03 into each listed code still without a reason. Unlike DD, every code from A001 to
 * A136 and C001 to C012 has a field here, each a single string even where DD holds a list.
 */
package com.ca.paysec.argus.android.ddna;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The "DPNA" (device parameters not available) object of the device DNA JSON: for an attribute
 * code, the reason its value is missing. RE02: not available on this Android version; RE03: not
 * readable (permission refused, or no value on this device).
 */
public class DeviceInfoDPNA {

    /**
     * The only reason this class writes itself; other reasons arrive through the setters.
     */
    static final String NOT_READABLE = "RE03";

    /**
     * 148 fields, twelve per line, including A079 and the codes DD keeps as lists.
     */
    private String A001, A002, A003, A004, A005, A006, A007, A008, A009, A010, A011, A012;
    private String A013, A014, A015, A016, A017, A018, A019, A020, A021, A022, A023, A024;
    private String A025, A026, A027, A028, A029, A030, A031, A032, A033, A034, A035, A036;
    private String A037, A038, A039, A040, A041, A042, A043, A044, A045, A046, A047, A048;
    private String A049, A050, A051, A052, A053, A054, A055, A056, A057, A058, A059, A060;
    private String A061, A062, A063, A064, A065, A066, A067, A068, A069, A070, A071, A072;
    private String A073, A074, A075, A076, A077, A078, A079, A080, A081, A082, A083, A084;
    private String A085, A086, A087, A088, A089, A090, A091, A092, A093, A094, A095, A096;
    private String A097, A098, A099, A100, A101, A102, A103, A104, A105, A106, A107, A108;
    private String A109, A110, A111, A112, A113, A114, A115, A116, A117, A118, A119, A120;
    private String A121, A122, A123, A124, A125, A126, A127, A128, A129, A130, A131, A132;
    private String A133, A134, A135, A136, C001, C002, C003, C004, C005, C006, C007, C008;
    private String C009, C010, C011, C012;

    /**
     * Setters exist for A001 to A041 and a scattered set of later codes; the remaining codes can
     * only be marked through addNonReadableDeviceParams, which reaches them by field name.
     */
    public void setA001(String value) { A001 = value; }
    public void setA002(String value) { A002 = value; }
    public void setA003(String value) { A003 = value; }
    public void setA004(String value) { A004 = value; }
    public void setA005(String value) { A005 = value; }
    public void setA006(String value) { A006 = value; }
    public void setA007(String value) { A007 = value; }
    public void setA008(String value) { A008 = value; }
    public void setA009(String value) { A009 = value; }
    public void setA010(String value) { A010 = value; }
    public void setA011(String value) { A011 = value; }
    public void setA012(String value) { A012 = value; }
    public void setA013(String value) { A013 = value; }
    public void setA014(String value) { A014 = value; }
    public void setA015(String value) { A015 = value; }
    public void setA016(String value) { A016 = value; }
    public void setA017(String value) { A017 = value; }
    public void setA018(String value) { A018 = value; }
    public void setA019(String value) { A019 = value; }
    public void setA020(String value) { A020 = value; }
    public void setA021(String value) { A021 = value; }
    public void setA022(String value) { A022 = value; }
    public void setA023(String value) { A023 = value; }
    public void setA024(String value) { A024 = value; }
    public void setA025(String value) { A025 = value; }
    public void setA026(String value) { A026 = value; }
    public void setA027(String value) { A027 = value; }
    public void setA028(String value) { A028 = value; }
    public void setA029(String value) { A029 = value; }
    public void setA030(String value) { A030 = value; }
    public void setA031(String value) { A031 = value; }
    public void setA032(String value) { A032 = value; }
    public void setA033(String value) { A033 = value; }
    public void setA034(String value) { A034 = value; }
    public void setA035(String value) { A035 = value; }
    public void setA036(String value) { A036 = value; }
    public void setA037(String value) { A037 = value; }
    public void setA038(String value) { A038 = value; }
    public void setA039(String value) { A039 = value; }
    public void setA040(String value) { A040 = value; }
    public void setA041(String value) { A041 = value; }
    public void setA054(String value) { A054 = value; }
    public void setA055(String value) { A055 = value; }
    public void setA062(String value) { A062 = value; }
    public void setA064(String value) { A064 = value; }
    public void setA065(String value) { A065 = value; }
    /**
     * A079 is settable here even though DD has no field for it.
     */
    public void setA079(String value) { A079 = value; }
    public void setA100(String value) { A100 = value; }
    public void setA103(String value) { A103 = value; }
    public void setA116(String value) { A116 = value; }
    public void setA117(String value) { A117 = value; }
    public void setA118(String value) { A118 = value; }
    public void setA119(String value) { A119 = value; }
    public void setA127(String value) { A127 = value; }
    public void setA128(String value) { A128 = value; }
    public void setA130(String value) { A130 = value; }
    public void setC011(String value) { C011 = value; }
    public void setC012(String value) { C012 = value; }

    /**
     * Marks each of the given codes, left null in DD, as not readable in the given DPNA object,
     * keeping a reason the collector has already recorded for it.
     */
    public void addNonReadableDeviceParams(List<String> nonReadableParams, DeviceInfoDPNA deviceInfoDPNA) {
        // The method reads and writes only the deviceInfoDPNA argument, never this, so it must be
        // given the object being filled; a null list, or a null deviceInfoDPNA once a code
        // matches, throws NullPointerException, which the catch below does not cover.
        for (String code : nonReadableParams) {
            try {
                // A code must match a field name exactly, case included; for example a002 or A999
                // throw NoSuchFieldException and are skipped after logging. get and set reach the
                // private fields without setAccessible because the caller is this class.
                Field field = DeviceInfoDPNA.class.getDeclaredField(code);
                // Keeping any existing value lets a specific reason win: with A002 already RE02,
                // A079 unset and input [A002, A079], A002 stays RE02 and A079 becomes RE03. A code
                // listed twice changes nothing the second time, and the name NOT_READABLE finds
                // the static constant, which is never null, so it is left as is.
                if (field.get(deviceInfoDPNA) == null) {
                    field.set(deviceInfoDPNA, NOT_READABLE);
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // Each bad code is logged and the loop moves on, so one unknown code does not stop
                // the rest; the log line appears only when ddna logging is on.
                Logger.e("No DPNA entry for " + code, e);
            }
        }
    }
}

/*
 * Holds one device's collected attribute values as plain fields that a collector fills one setter
 * at a time; Gson later turns the object into the DD JSON, and IsAnyParameterNull turns it into a
 * code-to-text map. Both rely on the field names themselves, so renaming, adding or removing a
 * field changes the JSON keys and the map keys together. Nothing is validated: any text, including
 * an empty string, is kept as given.
 */
package com.ca.paysec.argus.android.ddna;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The "DD" (device data) object of the device DNA JSON. Each field is named after its attribute
 * code, which Gson uses as the JSON key; fields left null are left out of the JSON.
 */
public class DeviceInfoDD {

    /**
     * The 140 single-value attributes, twelve names per line: 128 A codes and 12 C codes. The A
     * numbering here skips A040, A054, A055, A125, A127, A128 and A130, which are lists below, and
     * A079, which has no field in this class at all.
     */
    private String A001, A002, A003, A004, A005, A006, A007, A008, A009, A010, A011, A012;
    private String A013, A014, A015, A016, A017, A018, A019, A020, A021, A022, A023, A024;
    private String A025, A026, A027, A028, A029, A030, A031, A032, A033, A034, A035, A036;
    private String A037, A038, A039, A041, A042, A043, A044, A045, A046, A047, A048, A049;
    private String A050, A051, A052, A053, A056, A057, A058, A059, A060, A061, A062, A063;
    private String A064, A065, A066, A067, A068, A069, A070, A071, A072, A073, A074, A075;
    private String A076, A077, A078, A080, A081, A082, A083, A084, A085, A086, A087, A088;
    private String A089, A090, A091, A092, A093, A094, A095, A096, A097, A098, A099, A100;
    private String A101, A102, A103, A104, A105, A106, A107, A108, A109, A110, A111, A112;
    private String A113, A114, A115, A116, A117, A118, A119, A120, A121, A122, A123, A124;
    /**
     * C001 to C012 follow the A codes; like them, each name is used verbatim, case included, as a
     * JSON key and a map key.
     */
    private String A126, A129, A131, A132, A133, A134, A135, A136, C001, C002, C003, C004;
    private String C005, C006, C007, C008, C009, C010, C011, C012;
    /**
     * The seven list-valued attributes; Gson writes each as a JSON array of strings, and an empty
     * list still appears as [] since only null fields are left out.
     */
    private List<String> A040, A054, A055, A125, A127, A128, A130;

    /**
     * Each setter only stores its argument; calling one again replaces the earlier value, and
     * passing null takes the attribute back out of the JSON and makes it null in the map.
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
    /**
     * The list setters keep the caller's list object, not a copy, so changes the caller makes to
     * that list afterwards still show up when the object is serialized or mapped.
     */
    public void setA040(List<String> value) { A040 = value; }
    public void setA041(String value) { A041 = value; }
    public void setA042(String value) { A042 = value; }
    public void setA043(String value) { A043 = value; }
    public void setA044(String value) { A044 = value; }
    public void setA045(String value) { A045 = value; }
    public void setA046(String value) { A046 = value; }
    public void setA047(String value) { A047 = value; }
    public void setA048(String value) { A048 = value; }
    public void setA049(String value) { A049 = value; }
    public void setA050(String value) { A050 = value; }
    public void setA051(String value) { A051 = value; }
    public void setA052(String value) { A052 = value; }
    public void setA053(String value) { A053 = value; }
    public void setA054(List<String> value) { A054 = value; }
    public void setA055(List<String> value) { A055 = value; }
    public void setA056(String value) { A056 = value; }
    public void setA057(String value) { A057 = value; }
    public void setA058(String value) { A058 = value; }
    public void setA059(String value) { A059 = value; }
    public void setA060(String value) { A060 = value; }
    public void setA061(String value) { A061 = value; }
    public void setA062(String value) { A062 = value; }
    public void setA063(String value) { A063 = value; }
    public void setA064(String value) { A064 = value; }
    public void setA065(String value) { A065 = value; }
    public void setA066(String value) { A066 = value; }
    public void setA067(String value) { A067 = value; }
    public void setA068(String value) { A068 = value; }
    public void setA069(String value) { A069 = value; }
    public void setA070(String value) { A070 = value; }
    public void setA071(String value) { A071 = value; }
    public void setA072(String value) { A072 = value; }
    public void setA073(String value) { A073 = value; }
    public void setA074(String value) { A074 = value; }
    public void setA075(String value) { A075 = value; }
    public void setA076(String value) { A076 = value; }
    public void setA077(String value) { A077 = value; }
    public void setA078(String value) { A078 = value; }
    /**
     * No setter for A079 sits between A078 and A080 because DD has no such field; that code can
     * only be reported through DPNA.
     */
    public void setA080(String value) { A080 = value; }
    public void setA081(String value) { A081 = value; }
    public void setA082(String value) { A082 = value; }
    public void setA083(String value) { A083 = value; }
    public void setA084(String value) { A084 = value; }
    public void setA085(String value) { A085 = value; }
    public void setA086(String value) { A086 = value; }
    public void setA087(String value) { A087 = value; }
    public void setA088(String value) { A088 = value; }
    public void setA089(String value) { A089 = value; }
    public void setA090(String value) { A090 = value; }
    public void setA091(String value) { A091 = value; }
    public void setA092(String value) { A092 = value; }
    public void setA093(String value) { A093 = value; }
    public void setA094(String value) { A094 = value; }
    public void setA095(String value) { A095 = value; }
    public void setA096(String value) { A096 = value; }
    public void setA097(String value) { A097 = value; }
    public void setA098(String value) { A098 = value; }
    public void setA099(String value) { A099 = value; }
    public void setA100(String value) { A100 = value; }
    public void setA101(String value) { A101 = value; }
    public void setA102(String value) { A102 = value; }
    public void setA103(String value) { A103 = value; }
    public void setA104(String value) { A104 = value; }
    public void setA105(String value) { A105 = value; }
    public void setA106(String value) { A106 = value; }
    public void setA107(String value) { A107 = value; }
    public void setA108(String value) { A108 = value; }
    public void setA109(String value) { A109 = value; }
    public void setA110(String value) { A110 = value; }
    public void setA111(String value) { A111 = value; }
    public void setA112(String value) { A112 = value; }
    public void setA113(String value) { A113 = value; }
    public void setA114(String value) { A114 = value; }
    public void setA115(String value) { A115 = value; }
    public void setA116(String value) { A116 = value; }
    public void setA117(String value) { A117 = value; }
    public void setA118(String value) { A118 = value; }
    public void setA119(String value) { A119 = value; }
    public void setA120(String value) { A120 = value; }
    public void setA121(String value) { A121 = value; }
    public void setA122(String value) { A122 = value; }
    public void setA123(String value) { A123 = value; }
    public void setA124(String value) { A124 = value; }
    /**
     * A125, A127, A128 and A130 take lists, interleaved with the string setters A126, A129 and
     * A131 onward in code order.
     */
    public void setA125(List<String> value) { A125 = value; }
    public void setA126(String value) { A126 = value; }
    public void setA127(List<String> value) { A127 = value; }
    public void setA128(List<String> value) { A128 = value; }
    public void setA129(String value) { A129 = value; }
    public void setA130(List<String> value) { A130 = value; }
    public void setA131(String value) { A131 = value; }
    public void setA132(String value) { A132 = value; }
    public void setA133(String value) { A133 = value; }
    public void setA134(String value) { A134 = value; }
    public void setA135(String value) { A135 = value; }
    public void setA136(String value) { A136 = value; }
    public void setC001(String value) { C001 = value; }
    public void setC002(String value) { C002 = value; }
    public void setC003(String value) { C003 = value; }
    public void setC004(String value) { C004 = value; }
    public void setC005(String value) { C005 = value; }
    public void setC006(String value) { C006 = value; }
    public void setC007(String value) { C007 = value; }
    public void setC008(String value) { C008 = value; }
    public void setC009(String value) { C009 = value; }
    public void setC010(String value) { C010 = value; }
    public void setC011(String value) { C011 = value; }
    public void setC012(String value) { C012 = value; }

    /**
     * A126 is the only attribute with a getter; every other field is private without one, so
     * outside this class it can only be reached by reflection, as Gson does.
     */
    public String getA126() {
        return A126;
    }

    /**
     * Gives each attribute code with its value as text (a list in its toString form), null where
     * the collector set nothing.
     */
    public static Map<String, String> IsAnyParameterNull(DeviceInfoDD dd) throws IllegalAccessException {
        // LinkedHashMap keeps entries in the order the fields are visited below, so callers
        // iterating the result see that order.
        Map<String, String> params = new LinkedHashMap<String, String>();
        // getDeclaredFields returns both the string and the list fields but not inherited ones;
        // Java does not promise declaration order, so callers should not rely on the codes coming
        // out sorted.
        for (Field field : DeviceInfoDD.class.getDeclaredFields()) {
            // Static fields belong to no instance and synthetic ones are added by the compiler or
            // tools, so skipping them keeps only the attribute codes: with the fields above that
            // is 147 entries, 135 A codes and 12 C codes.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            // get works on these private fields without setAccessible because the call comes from
            // DeviceInfoDD itself; a null dd makes it throw NullPointerException, which is not
            // caught here.
            Object value = field.get(dd);
            // An unset field maps to null rather than the text null, so the map has a key for
            // every code whether set or not; a list goes through its toString, which for an
            // ArrayList of a and b gives [a, b].
            params.put(field.getName(), value == null ? null : value.toString());
        }
        // The same object can be mapped again after more setters run; each call builds a fresh map
        // and does not change dd.
        return params;
    }
}

/*
 * Fixed set of destination types, each pairing a lowercase code string with a multi-language
 * display name; from maps a stored code back to its constant.
 */
package kd.bos.dts.enmu;

import kd.bos.bundle.util.MultiLangEnumBridge;

public enum DtsDestTypeEnum {
    /**
     * 数据源类型-全文索引
     */
    FULLTEXT("fulltext",new MultiLangEnumBridge("全文索引(elasticsearch)","DtsDestTypeEnum_0","bos-dts-log")),
    /**
     * 数据源类型-Mongodb
     */
    MONGODB("mongodb",new MultiLangEnumBridge("mongodb","DtsDestTypeEnum_2","bos-dts-log")),
    /**
     * 数据源类型-业务数据库
     */
    BUSINESSDB("businessdb",new MultiLangEnumBridge("业务数据库","DtsDestTypeEnum_1","bos-dts-log"));

    private String code;
    private MultiLangEnumBridge multiLangBridge;

    private DtsDestTypeEnum(String code, MultiLangEnumBridge multiLangBridge) {
        this.code = code;
        this.multiLangBridge = multiLangBridge;
    }

    /**
     * Linear scan over all constants using case-sensitive equals, so a null or unknown key, e.g.
     * "MongoDB" instead of "mongodb", yields null.
     */
    public static DtsDestTypeEnum from(String key){
        for (DtsDestTypeEnum s : values()) {
            if(s.code.equals(key)){
                return s;
            }
        }
        return null;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Display text is fetched through the bridge on every call rather than kept in the constant.
     */
    public String getValue() {
        return this.multiLangBridge.loadKDString();
    }
}

/*
 * Wraps fastjson: toJson keeps fields whose value is null instead of dropping them, and parseArray
 * turns JSON array text into an Object array.
 */
package kd.bos.httpsse.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JsonUtils {

	private static final SerializerFeature[] SERIALIZER_FEATURES = { SerializerFeature.WriteMapNullValue };

	public static String toJson(Object item) {
		return JSON.toJSONString(item, SERIALIZER_FEATURES);
	}

	public static Object[] parseArray(String json) {
		return JSON.parseArray(json).toArray();
	}
}

/*
 * Contract for a coded, named business type; the default description is the implementing class's
 * fully qualified name.
 */
package kd.bos.dts.business.spi;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface DtsBusinessType {

	/**
	 * 业务类型唯一编码
	 */
	String getBusinessTypeCode();

	/**
	 * 业务类型名称
	 */
	String getBusinessTypeName();
	
	
	/**
	 * 业务类型解释说明
	 */
	default String getDecription() {
		return this.getClass().getName();
	}

}

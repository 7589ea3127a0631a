/*
 * Resolves an entity number to its main entity and tests main-entity status.
 */
package kd.bos.dts.multientity;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface MultiEntity {

	String getMainEntityNumber(String entityNumber);

    boolean isMainEntity(String entityNumber);
}

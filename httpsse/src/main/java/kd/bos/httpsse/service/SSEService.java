package kd.bos.httpsse.service;

import kd.bos.httpsse.core.KIterator;

/**
 * 注意，要启用同步模式，实现此类要线程安全。
 * @deprecated 废弃
 */
@Deprecated
public interface SSEService {

    /**
     * 输出迭代器
     *
     * @param json json
     * @return 迭代器
     */
    KIterator<String> call(String json);

}

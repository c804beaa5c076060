package home;

import data.DataCallback;

/**
 * Loads run asynchronously and report back only through the DataCallback passed in.
 */
public interface HomeDataSource {
    /**
     * 获取APP 配置信息
     * @param callback 回调
     */
    void loadConfig(DataCallback callback);

    /**
     * 获取APP头部菜单信息
     * @param callback 回调
     */
    void loadMenu(DataCallback callback);

    void cancel();

    void loadSpecial(DataCallback callback);
}

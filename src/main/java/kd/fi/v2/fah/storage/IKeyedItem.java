package kd.fi.v2.fah.storage;

/**
 * 按键存取的存储项
 */
public interface IKeyedItem<K> {

    /**
     * 存储项在存储中的键
     */
    K storageKey();
}

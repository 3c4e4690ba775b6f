/*
 * Declares read access to dictionary entries grouped by dictionary type, including a batch form
 * that returns a map from each requested type to its entries, alongside create, update, delete and
 * a per-type cache eviction hook.
 */
package com.brarolin.module.system.service;

import com.brarolin.module.system.entity.DictData;
import com.brarolin.module.system.vo.DictDataVO;

import java.util.List;
import java.util.Map;

public interface DictDataService {

    /**
     * 根据字典类型查询字典数据
     */
    List<DictDataVO> listByType(String dictType);

    /**
     * 根据字典类型查询全部字典数据（包含禁用项）
     */
    List<DictDataVO> listAllByType(String dictType);

    /**
     * 批量根据字典类型查询字典数据
     */
    Map<String, List<DictDataVO>> listByTypes(List<String> dictTypes);

    /**
     * 新增字典数据
     */
    void create(DictData dictData);

    /**
     * 更新字典数据
     */
    void update(DictData dictData);

    /**
     * 删除字典数据
     */
    void delete(Long id);

    /**
     * 清除字典类型缓存
     */
    void clearCache(String dictType);
}

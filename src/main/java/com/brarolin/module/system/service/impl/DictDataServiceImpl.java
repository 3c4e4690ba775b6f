/*
 * Reads dictionary entries by type code and writes single entries, keeping the dict:data cache in
 * step. listByType is cached per type and listAllByType is not. listByTypes builds a map by
 * calling listByType for each code. Every write first learns the entry's type code and then calls
 * clearCache for it, which deletes the Redis key directly and also carries an eviction annotation.
 */
package com.brarolin.module.system.service.impl;

import com.brarolin.common.exception.BusinessException;
import com.brarolin.module.system.entity.DictData;
import com.brarolin.module.system.mapper.DictDataMapper;
import com.brarolin.module.system.service.DictDataService;
import com.brarolin.module.system.vo.DictDataVO;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 字典数据Service实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DictDataServiceImpl implements DictDataService {

    private final DictDataMapper dictDataMapper;
    private final RedisTemplate<String, Object> redisTemplate;

    /**
     * Results are cached per type code in dict:data. The empty list returned when a type has no
     * rows is not cached, so data added later shows up on the next call.
     */
    @Override
    @Cacheable(value = "dict:data", key = "#dictType", unless = "#result == null || #result.isEmpty()")
    public List<DictDataVO> listByType(String dictType) {
        log.debug("查询字典数据（只查启用的），类型：{}", dictType);
        
        List<DictData> dataList = dictDataMapper.selectByType(dictType);
        
        if (CollectionUtils.isEmpty(dataList)) {
            log.warn("字典类型[{}]没有数据，这个憨批配置是不是忘了？", dictType);
            return Collections.emptyList();
        }
        
        return dataList.stream()
                .map(this::convertToVO)
                .collect(Collectors.toList());
    }

    /**
     * Reads through selectAllByType with no caching, so every call hits the database. When there
     * are no rows it also returns an empty list.
     */
    @Override
    public List<DictDataVO> listAllByType(String dictType) {
        log.debug("管理后台查询所有字典数据（含禁用），类型：{}", dictType);
        
        List<DictData> dataList = dictDataMapper.selectAllByType(dictType);
        
        if (CollectionUtils.isEmpty(dataList)) {
            log.warn("字典类型[{}]没有数据", dictType);
            return Collections.emptyList();
        }
        
        return dataList.stream()
                .map(this::convertToVO)
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, List<DictDataVO>> listByTypes(List<String> dictTypes) {
        // A null or empty list is rejected instead of being answered with an empty map.
        if (CollectionUtils.isEmpty(dictTypes)) {
            throw new BusinessException("字典类型列表不能为空");
        }
        
        log.debug("批量查询字典数据，类型列表：{}", dictTypes);
        
        // listByType is called on this, not through the Spring proxy, so each type is read from
        // the mapper and skips the dict:data cache. A type listed twice keeps its first result.
        return dictTypes.stream()
                .collect(Collectors.toMap(
                        dictType -> dictType,
                        this::listByType,
                        (first, second) -> first
                ));
    }

    /**
     * This method has no transaction. The insert runs before the eviction, so a failed insert
     * throws before any cache is touched.
     */
    @Override
    public void create(DictData dictData) {
        log.info("创建字典数据，类型：{}，标签：{}", dictData.getDictTypeCode(), dictData.getDictLabel());
        
        dictDataMapper.insert(dictData);
        
        // 清除该类型的缓存
        clearCache(dictData.getDictTypeCode());
    }

    @Override
    public void update(DictData dictData) {
        log.info("更新字典数据，ID：{}，标签：{}", dictData.getId(), dictData.getDictLabel());
        
        // 先查询，用于清除缓存
        DictData existData = dictDataMapper.selectById(dictData.getId());
        if (existData == null) {
            throw new BusinessException("字典数据不存在，这个ID是不是搞错了");
        }
        
        dictDataMapper.updateById(dictData);
        
        // 清除该类型的缓存（改了类型时，新类型的缓存也清除）
        clearCache(existData.getDictTypeCode());
        if (dictData.getDictTypeCode() != null && !dictData.getDictTypeCode().equals(existData.getDictTypeCode())) {
            clearCache(dictData.getDictTypeCode());
        }
    }

    @Override
    public void delete(Long id) {
        log.info("删除字典数据，ID：{}", id);
        
        // The row is read before deleting it, because its type code is needed for eviction after
        // the row is gone.
        DictData existData = dictDataMapper.selectById(id);
        if (existData == null) {
            throw new BusinessException("字典数据不存在，这个ID是不是搞错了");
        }
        
        dictDataMapper.deleteById(id);
        
        // 清除该类型的缓存
        clearCache(existData.getDictTypeCode());
    }

    @Override
    @CacheEvict(value = "dict:data", key = "#dictType", beforeInvocation = false)
    public void clearCache(String dictType) {
        log.info("清除字典缓存，类型：{}", dictType);
        
        // 手动删除Redis缓存
        String cacheKey = "dict:data::" + dictType;
        // delete returns true only when a key was actually removed, so false simply means nothing
        // was cached for that type.
        Boolean deleted = redisTemplate.delete(cacheKey);
        
        log.info("手动删除Redis缓存，key: {}, 结果: {}", cacheKey, deleted);
    }

    /**
     * 转换实体为VO
     */
    private DictDataVO convertToVO(DictData dictData) {
        DictDataVO vo = new DictDataVO();
        BeanUtils.copyProperties(dictData, vo);
        return vo;
    }
}

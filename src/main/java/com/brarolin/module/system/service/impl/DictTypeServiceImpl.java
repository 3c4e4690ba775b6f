/*
 * Manages dictionary type records through DictTypeMapper with no caching. It lists types by
 * sortOrder, looks them up by id or code, and runs create, update and delete inside transactions.
 * Writes keep codes unique, and a row with systemFlag 1 keeps its code and cannot be deleted.
 */
package com.brarolin.module.system.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.brarolin.common.exception.BusinessException;
import com.brarolin.module.system.entity.DictType;
import com.brarolin.module.system.mapper.DictTypeMapper;
import com.brarolin.module.system.service.DictTypeService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 字典类型Service实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DictTypeServiceImpl implements DictTypeService {

    private final DictTypeMapper dictTypeMapper;

    @Override
    public List<DictType> listAll() {
        log.info("查询所有字典类型");
        return dictTypeMapper.selectList(
                new LambdaQueryWrapper<DictType>()
                        .orderByAsc(DictType::getSortOrder)
        );
    }

    @Override
    public DictType getById(Long id) {
        log.info("查询字典类型详情，ID：{}", id);
        DictType dictType = dictTypeMapper.selectById(id);
        if (dictType == null) {
            throw new BusinessException("字典类型不存在，这个ID搞错了");
        }
        return dictType;
    }

    /**
     * Unlike getById, a missing code raises no BusinessException; the mapper's result is returned
     * as it is.
     */
    @Override
    public DictType getByCode(String dictCode) {
        log.info("根据编码查询字典类型，编码：{}", dictCode);
        return dictTypeMapper.selectByCode(dictCode);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void create(DictType dictType) {
        // Uniqueness is checked before defaults are filled. Then a null status, systemFlag or
        // sortOrder becomes 1, 0 or 0, so a new type is enabled, not built-in and has sortOrder 0
        // unless the caller says otherwise.
        log.info("创建字典类型，编码：{}", dictType.getDictCode());

        // 校验编码是否已存在
        if (dictTypeMapper.existsByCode(dictType.getDictCode())) {
            throw new BusinessException("字典编码已存在，这个憨批重复了");
        }

        // 设置默认值
        if (dictType.getStatus() == null) {
            dictType.setStatus(1); // 默认启用
        }
        if (dictType.getSystemFlag() == null) {
            dictType.setSystemFlag(0); // 默认非系统内置
        }
        if (dictType.getSortOrder() == null) {
            dictType.setSortOrder(0); // 默认排序为0
        }

        dictTypeMapper.insert(dictType);
        log.info("创建字典类型成功，ID：{}", dictType.getId());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void update(DictType dictType) {
        // The stored row is loaded first because both rules compare against it. A built-in type
        // (systemFlag 1) may change anything except its code. The uniqueness query runs only when
        // the code changes, so a row that keeps its own code is not reported as a duplicate of
        // itself.
        log.info("更新字典类型，ID：{}", dictType.getId());

        // 校验是否存在
        DictType existing = dictTypeMapper.selectById(dictType.getId());
        if (existing == null) {
            throw new BusinessException("字典类型不存在，这个憨批的ID不对");
        }

        // 系统内置字典类型不能修改编码
        if (existing.getSystemFlag() == 1 && !existing.getDictCode().equals(dictType.getDictCode())) {
            throw new BusinessException("系统内置字典类型不能修改编码，想搞什么");
        }

        // 改成的编码不能与其他字典类型重复
        if (!existing.getDictCode().equals(dictType.getDictCode()) && dictTypeMapper.existsByCode(dictType.getDictCode())) {
            throw new BusinessException("字典编码已存在，这个憨批重复了");
        }

        dictTypeMapper.updateById(dictType);
        log.info("更新字典类型成功，ID：{}", dictType.getId());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(Long id) {
        // Only types that are not built-in can be deleted. A missing id or systemFlag 1 throws
        // before deleteById, so nothing is removed.
        log.info("删除字典类型，ID：{}", id);

        // 校验是否存在
        DictType dictType = dictTypeMapper.selectById(id);
        if (dictType == null) {
            throw new BusinessException("字典类型不存在，这个ID搞错了");
        }

        // 系统内置字典类型不能删除
        if (dictType.getSystemFlag() == 1) {
            throw new BusinessException("系统内置字典类型不能删除，这个憨批想删什么");
        }

        dictTypeMapper.deleteById(id);
        log.info("删除字典类型成功，ID：{}", id);
    }
}

/*
 * Declares create, read, update and delete for dictionary types, with lookup either by numeric id
 * or by dictionary code.
 */
package com.brarolin.module.system.service;

import com.brarolin.module.system.entity.DictType;

import java.util.List;

public interface DictTypeService {

    List<DictType> listAll();

    DictType getById(Long id);

    DictType getByCode(String dictCode);

    void create(DictType dictType);

    void update(DictType dictType);

    void delete(Long id);
}

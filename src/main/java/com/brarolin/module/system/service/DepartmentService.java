package com.brarolin.module.system.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.module.system.dto.DepartmentDTO;
import com.brarolin.module.system.vo.DepartmentVO;

import java.util.List;

public interface DepartmentService {

    /**
     * The tree and paged listings take the same department name and status filters.
     */
    List<DepartmentVO> listTree(String departmentName, Integer status);

    Page<DepartmentVO> listPage(Page<DepartmentVO> page, String departmentName, Integer status);

    DepartmentVO getById(Long id);

    void create(DepartmentDTO dto);

    void update(DepartmentDTO dto);

    void delete(Long id);
}

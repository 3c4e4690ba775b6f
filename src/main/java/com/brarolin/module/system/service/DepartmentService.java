package com.brarolin.module.system.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.module.system.dto.DepartmentDTO;
import com.brarolin.module.system.vo.DepartmentVO;

import java.util.List;

public interface DepartmentService {

    /**
     * The tree and paged listings take the same keyword and status filters.
     */
    List<DepartmentVO> listTree(String keyword, Integer status);

    Page<DepartmentVO> listPage(Page<DepartmentVO> page, String keyword, Integer status);

    DepartmentVO getById(Long id);

    void create(DepartmentDTO dto);

    void update(DepartmentDTO dto);

    void delete(Long id);
}

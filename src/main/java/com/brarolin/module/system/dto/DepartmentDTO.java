package com.brarolin.module.system.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * 部门新增/修改参数
 */
@Data
public class DepartmentDTO {

    /** 部门ID（修改时取路径） */
    private Long id;

    /** 部门名称 */
    @NotBlank(message = "部门名称不能为空")
    private String departmentName;

    /** 父部门ID，0 为顶级 */
    private Long parentId;

    /** 负责人ID */
    private Long leaderId;

    /** 排序 */
    private Integer sortOrder;

    /** 状态：1-启用 0-禁用 */
    private Integer status;
}

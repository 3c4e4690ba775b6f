package com.brarolin.module.system.vo;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 部门信息（树形时带子部门）
 */
@Data
public class DepartmentVO {

    /** 部门ID */
    private Long id;

    /** 部门名称 */
    private String departmentName;

    /** 父部门ID */
    private Long parentId;

    /** 负责人ID */
    private Long leaderId;

    /** 负责人 */
    private String leaderName;

    /** 排序 */
    private Integer sortOrder;

    /** 状态：1-启用 0-禁用 */
    private Integer status;

    /** 创建时间 */
    private LocalDateTime createTime;

    /** 更新时间 */
    private LocalDateTime updateTime;

    /** 子部门 */
    private List<DepartmentVO> children;

    /** 是否有子部门 */
    private Boolean hasChildren;
}

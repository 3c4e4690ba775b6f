package com.brarolin.module.system.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.brarolin.common.entity.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 部门实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_department")
public class Department extends BaseEntity {

    /** 主键ID */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 部门名称 */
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

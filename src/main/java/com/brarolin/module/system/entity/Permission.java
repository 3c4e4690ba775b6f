package com.brarolin.module.system.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.brarolin.common.entity.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 权限实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_permission")
public class Permission extends BaseEntity {

    /** 主键ID */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 权限编码 */
    private String permissionCode;

    /** 权限名称 */
    private String permissionName;

    /** 权限类型：menu-菜单 button-按钮 api-接口 */
    private String permissionType;

    /** 父权限ID，0 为顶级 */
    private Long parentId;

    /** 排序 */
    private Integer sortOrder;

    /** 状态：1-启用 0-禁用 */
    private Integer status;

    /** 描述 */
    private String description;
}

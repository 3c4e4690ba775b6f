package com.brarolin.module.system.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * 权限新增/修改参数
 */
@Data
public class PermissionDTO {

    /** 权限ID（修改时取路径） */
    private Long id;

    /** 权限编码 */
    @NotBlank(message = "权限编码不能为空")
    private String permissionCode;

    /** 权限名称 */
    @NotBlank(message = "权限名称不能为空")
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

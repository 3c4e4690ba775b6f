package com.brarolin.module.system.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * 角色新增/修改参数
 */
@Data
public class RoleDTO {

    /** 角色ID（修改时取路径） */
    private Long id;

    /** 角色编码 */
    @NotBlank(message = "角色编码不能为空")
    private String roleCode;

    /** 角色名称 */
    @NotBlank(message = "角色名称不能为空")
    private String roleName;

    /** 角色类型：system-系统内置 custom-自定义 */
    private String roleType;

    /** 状态：1-启用 0-禁用 */
    private Integer status;

    /** 排序 */
    private Integer sortOrder;

    /** 描述 */
    private String description;
}

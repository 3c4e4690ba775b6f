package com.brarolin.module.system.vo;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

/**
 * 权限信息（树形时带子权限）
 */
@Data
public class PermissionVO {

    /** 权限ID */
    private Long id;

    /** 权限编码 */
    private String permissionCode;

    /** 权限名称 */
    private String permissionName;

    /** 权限类型 */
    private String permissionType;

    /** 父权限ID */
    private Long parentId;

    /** 排序 */
    private Integer sortOrder;

    /** 状态：1-启用 0-禁用 */
    private Integer status;

    /** 描述 */
    private String description;

    /** 创建时间 */
    private LocalDateTime createTime;

    /** 更新时间 */
    private LocalDateTime updateTime;

    /** 子权限 */
    private List<PermissionVO> children;
}

package com.brarolin.module.asset.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

/**
 * 资产新增/修改参数
 */
@Data
public class AssetDTO {

    /** 资产ID（修改时取路径） */
    private Long id;

    /** 资产编号，为空时按类型生成 */
    private String assetCode;

    /** 资产名称 */
    @NotBlank(message = "资产名称不能为空")
    private String assetName;

    /** 资产类型（字典 asset_type） */
    @NotBlank(message = "资产类型不能为空")
    private String assetType;

    /** 资产地址 */
    private String assetUrl;

    /** IP地址 */
    private String ipAddress;

    /** 域名 */
    private String domain;

    /** 业务重要性（字典 business_level） */
    private String businessLevel;

    /** 状态：1-在用 0-停用 */
    private Integer status;

    /** 负责人ID */
    @NotNull(message = "负责人不能为空")
    private Long ownerId;

    /** 部门ID */
    private Long departmentId;

    /** 技术栈 */
    private String techStack;

    /** 描述 */
    private String description;
}

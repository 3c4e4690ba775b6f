package com.brarolin.module.asset.vo;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * 资产信息
 */
@Data
public class AssetVO {

    /** 资产ID */
    private Long id;

    /** 资产编号，为空时按类型生成 */
    private String assetCode;

    /** 资产名称 */
    private String assetName;

    /** 资产类型（字典 asset_type） */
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
    private Long ownerId;

    /** 负责人姓名（冗余） */
    private String ownerName;

    /** 部门ID */
    private Long departmentId;

    /** 部门名称（冗余） */
    private String departmentName;

    /** 技术栈 */
    private String techStack;

    /** 描述 */
    private String description;

    /** 创建时间 */
    private LocalDateTime createTime;

    /** 更新时间 */
    private LocalDateTime updateTime;
}

package com.brarolin.module.asset.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.brarolin.common.entity.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 资产信息实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("asset_info")
public class AssetInfo extends BaseEntity {

    /** 主键ID */
    @TableId(type = IdType.ASSIGN_ID)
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
}

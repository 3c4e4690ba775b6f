package com.brarolin.module.system.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.brarolin.common.entity.BaseEntity;
import jakarta.validation.constraints.NotBlank;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 字典类型实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_dict_type")
public class DictType extends BaseEntity {

    /** 主键ID */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 字典编码 */
    @NotBlank(message = "字典编码不能为空")
    private String dictCode;

    /** 字典名称 */
    @NotBlank(message = "字典名称不能为空")
    private String dictName;

    /** 状态：1-启用 0-禁用 */
    private Integer status;

    /** 是否系统内置：1-是 0-否 */
    private Integer systemFlag;

    /** 排序 */
    private Integer sortOrder;

    /** 描述 */
    private String description;
}

package com.brarolin.module.system.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.brarolin.common.entity.BaseEntity;
import jakarta.validation.constraints.NotBlank;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 字典数据实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_dict_data")
public class DictData extends BaseEntity {

    /** 主键ID */
    @TableId(type = IdType.ASSIGN_ID)
    private Long id;

    /** 字典类型编码 */
    @NotBlank(message = "字典类型不能为空")
    private String dictTypeCode;

    /** 字典标签 */
    @NotBlank(message = "字典标签不能为空")
    private String dictLabel;

    /** 字典值 */
    @NotBlank(message = "字典值不能为空")
    private String dictValue;

    /** 排序 */
    private Integer sortOrder;

    /** 状态：1-启用 0-禁用 */
    private Integer status;
}

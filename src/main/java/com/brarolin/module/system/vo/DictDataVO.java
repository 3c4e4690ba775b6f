package com.brarolin.module.system.vo;

import lombok.Data;

/**
 * 字典数据
 */
@Data
public class DictDataVO {

    /** 字典数据ID */
    private Long id;

    /** 字典类型编码 */
    private String dictTypeCode;

    /** 字典标签 */
    private String dictLabel;

    /** 字典值 */
    private String dictValue;

    /** 排序 */
    private Integer sortOrder;

    /** 状态：1-启用 0-禁用 */
    private Integer status;
}

/*
 * One spreadsheet row for asset import and export, each column headed by its @ExcelProperty text;
 * every cell is a String, so dictionary labels, the in-use/disabled word and the owner's username
 * or name must be turned into AssetInfo's codes and IDs.
 */
package com.brarolin.module.asset.vo;

import com.alibaba.excel.annotation.ExcelProperty;
import lombok.Data;

/**
 * 资产导入/导出的 Excel 行，字典字段填标签，状态填在用/停用，负责人填用户名或姓名
 */
@Data
public class AssetImportVO {

    @ExcelProperty("资产编号")
    private String assetCode;

    @ExcelProperty("资产名称")
    private String assetName;

    @ExcelProperty("资产类型")
    private String assetType;

    @ExcelProperty("资产地址")
    private String assetUrl;

    @ExcelProperty("业务重要性")
    private String businessLevel;

    @ExcelProperty("资产状态")
    private String status;

    @ExcelProperty("负责人")
    private String ownerName;

    @ExcelProperty("所属部门")
    private String departmentName;

    @ExcelProperty("技术栈")
    private String techStack;

    @ExcelProperty("描述")
    private String description;
}

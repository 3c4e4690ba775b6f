package com.brarolin.module.asset.vo;

/**
 * 资产导出的 Excel 行：与导入用同一组表头，导出的文件可以直接再导入
 */
public class AssetExportVO extends AssetImportVO {
}

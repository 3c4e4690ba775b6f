package com.brarolin.module.asset.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.module.asset.dto.AssetDTO;
import com.brarolin.module.asset.vo.AssetVO;
import com.brarolin.module.asset.vo.ImportResult;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * 资产管理Service接口
 */
public interface AssetService {

    /**
     * 分页查询资产列表
     *
     * @param page        分页参数
     * @param keyword     关键词(资产名称、IP地址、域名模糊查询)
     * @param assetName   资产名称(模糊查询)
     * @param assetCode   资产编号(模糊查询)
     * @param assetType   资产类型
     * @param ownerId     负责人ID
     * @param departmentId 部门ID
     * @param status      状态
     * @return 分页结果
     */
    Page<AssetVO> listPage(Page<AssetVO> page, String keyword, String assetName, String assetCode,
                          String assetType, Long ownerId, Long departmentId, Integer status);

    /**
     * 根据ID查询资产详情
     *
     * @param id 资产ID
     * @return 资产详情
     */
    AssetVO getById(Long id);

    /**
     * 新增资产
     *
     * @param dto 资产数据
     */
    void create(AssetDTO dto);

    /**
     * 修改资产
     *
     * @param dto 资产数据
     */
    void update(AssetDTO dto);

    /**
     * 删除资产
     *
     * @param id 资产ID
     */
    void delete(Long id);

    /**
     * 批量导入资产
     *
     * @param file Excel文件
     * @return 导入结果
     */
    ImportResult importAssets(MultipartFile file);

    /**
     * 导出资产列表到Excel
     *
     * @param response     HTTP响应
     * @param keyword      关键词
     * @param assetType    资产类型
     * @param ownerId      负责人ID
     * @param departmentId 部门ID
     * @param status       状态
     */
    void exportAssets(HttpServletResponse response, String keyword, String assetType,
                     Long ownerId, Long departmentId, Integer status);
}

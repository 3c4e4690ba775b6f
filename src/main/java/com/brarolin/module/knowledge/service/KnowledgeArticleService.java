package com.brarolin.module.knowledge.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.module.knowledge.dto.KnowledgeArticleDTO;
import com.brarolin.module.knowledge.vo.KnowledgeArticleVO;

import java.util.List;

/**
 * 知识库文章服务接口
 */
public interface KnowledgeArticleService {

    /**
     * 分页查询文章列表（支持搜索）
     * @param page 分页参数
     * @param keyword 关键词（搜索标题和摘要）
     * @param category 分类筛选
     * @param status 状态筛选
     * @return 文章列表
     */
    Page<KnowledgeArticleVO> listPage(Page<KnowledgeArticleVO> page, String keyword, String category, String status);

    /**
     * 根据ID查询文章详情
     * @param id 文章ID
     * @return 文章信息
     */
    KnowledgeArticleVO getById(Long id);

    /**
     * 创建文章
     * @param dto 文章参数
     */
    void create(KnowledgeArticleDTO dto);

    /**
     * 更新文章
     * @param dto 文章参数
     */
    void update(KnowledgeArticleDTO dto);

    /**
     * 删除文章
     * @param id 文章ID
     */
    void delete(Long id);

    /**
     * 发布文章
     * @param id 文章ID
     */
    void publish(Long id);

    /**
     * 点赞文章（有用）
     * @param id 文章ID
     */
    void markUseful(Long id);

    /**
     * 根据漏洞信息推荐相关文章
     * @param vulnType 漏洞类型
     * @param assetType 资产类型
     * @param techStack 技术栈
     * @return 推荐文章列表
     */
    List<KnowledgeArticleVO> recommendByVuln(String vulnType, String assetType, String techStack);
}

package com.brarolin.module.knowledge.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/**
 * 文章新增/修改参数
 */
@Data
public class KnowledgeArticleDTO {

    /** 文章ID（修改时取路径） */
    private Long id;

    /** 标题 */
    @NotBlank(message = "标题不能为空")
    private String title;

    /** 摘要 */
    private String summary;

    /** 正文 */
    private String content;

    /** 分类（字典 knowledge_category） */
    private String category;

    /** 相关漏洞类型 */
    private String vulnType;

    /** 相关资产类型 */
    private String assetType;

    /** 相关技术栈 */
    private String techStack;

    /** 状态：draft-草稿 published-已发布 */
    private String status;
}

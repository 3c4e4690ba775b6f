package com.brarolin.module.knowledge.vo;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * 知识库文章
 */
@Data
public class KnowledgeArticleVO {

    /** 文章ID */
    private Long id;

    /** 标题 */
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

    /** 文章编号 */
    private String articleCode;

    /** 作者ID */
    private Long authorId;

    /** 作者 */
    private String authorName;

    /** 发布时间 */
    private LocalDateTime publishTime;

    /** 浏览次数 */
    private Integer viewCount;

    /** 引用次数 */
    private Integer referenceCount;

    /** 点赞（有用）次数 */
    private Integer usefulCount;

    /** 创建人ID */
    private Long createBy;

    /** 创建人 */
    private String createByName;

    /** 创建时间 */
    private LocalDateTime createTime;

    /** 更新时间 */
    private LocalDateTime updateTime;
}

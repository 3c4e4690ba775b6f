package com.brarolin.module.knowledge.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.brarolin.common.entity.BaseEntity;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.time.LocalDateTime;

/**
 * 知识库文章实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("knowledge_article")
public class KnowledgeArticle extends BaseEntity {

    /** 主键ID */
    @TableId(type = IdType.ASSIGN_ID)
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

    /** 浏览次数（只由数据库自增，updateById 不写回，免得旧值覆盖并发的浏览） */
    @TableField(updateStrategy = FieldStrategy.NEVER)
    private Integer viewCount;

    /** 引用次数 */
    private Integer referenceCount;

    /** 点赞（有用）次数（只由数据库自增，updateById 不写回） */
    @TableField(updateStrategy = FieldStrategy.NEVER)
    private Integer usefulCount;
}

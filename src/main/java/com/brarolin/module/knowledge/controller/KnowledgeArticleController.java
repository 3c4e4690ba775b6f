/*
 * Exposes knowledge-base article endpoints under /api/knowledge/article and passes each call to
 * KnowledgeArticleService. Paged search, detail, liking and vulnerability-based recommendation
 * need no authority at this level. Create, update, delete and publish each require their own
 * knowledge:* authority. Reads return the service's data wrapped in Result, and writes return a
 * success message.
 */
package com.brarolin.module.knowledge.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.result.Result;
import com.brarolin.module.knowledge.dto.KnowledgeArticleDTO;
import com.brarolin.module.knowledge.service.KnowledgeArticleService;
import com.brarolin.module.knowledge.vo.KnowledgeArticleVO;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 知识库文章Controller
 */
@Slf4j
@RestController
@RequestMapping("/api/knowledge/article")
@RequiredArgsConstructor
@Tag(name = "知识库文章管理", description = "知识库文章的CRUD操作")
public class KnowledgeArticleController {

    /**
     * The only dependency, injected through the Lombok-generated constructor; the controller holds
     * no other state.
     */
    private final KnowledgeArticleService articleService;

    /**
     * 分页查询文章列表
     */
    @GetMapping("/list")
    @Operation(summary = "分页查询文章", description = "支持关键词搜索、分类筛选、状态筛选")
    public Result<Page<KnowledgeArticleVO>> list(
            @Parameter(description = "页码", example = "1") @RequestParam(defaultValue = "1") Long current,
            @Parameter(description = "每页数量", example = "10") @RequestParam(defaultValue = "10") Long size,
            @Parameter(description = "关键词(标题、内容模糊查询)") @RequestParam(required = false) String keyword,
            @Parameter(description = "文章分类") @RequestParam(required = false) String category,
            @Parameter(description = "发布状态(draft草稿/published已发布)") @RequestParam(required = false) String status) {

        log.info("分页查询文章,页码:{},每页数量:{},关键词:{},分类:{},状态:{}", current, size, keyword, category, status);

        // The Page is built inline from the 1-based current and size. Defaults of 1 and 10 ask for
        // the first ten rows, and the service's returned page is what goes out.
        Page<KnowledgeArticleVO> page = articleService.listPage(
                new Page<>(current, size),
                keyword,
                category,
                status
        );

        return Result.success(page);
    }

    /**
     * 查询文章详情
     */
    @GetMapping("/{id}")
    @Operation(summary = "查询文章详情", description = "查看时自动增加浏览次数")
    public Result<KnowledgeArticleVO> getById(
            @Parameter(description = "文章ID", required = true) @PathVariable Long id) {

        log.info("查询文章详情,ID:{}", id);
        // This class has no @Validated, so the id carries no constraint here. Any id that binds to
        // a Long reaches the service unchanged.
        KnowledgeArticleVO vo = articleService.getById(id);
        return Result.success(vo);
    }

    /**
     * 创建文章
     */
    @PostMapping
    @PreAuthorize("hasAuthority('knowledge:add')")
    @Operation(summary = "创建文章", description = "创建知识库文章")
    public Result<Void> create(@Valid @RequestBody KnowledgeArticleDTO dto) {

        // The DTO has already passed @Valid, so invalid bodies are rejected before this is logged
        // or saved.
        log.info("创建文章,标题:{}", dto.getTitle());
        articleService.create(dto);
        return Result.success("创建文章成功");
    }

    /**
     * 更新文章
     */
    @PutMapping("/{id}")
    @PreAuthorize("hasAuthority('knowledge:edit')")
    @Operation(summary = "更新文章", description = "更新知识库文章")
    public Result<Void> update(
            @Parameter(description = "文章ID", required = true) @PathVariable Long id,
            @Valid @RequestBody KnowledgeArticleDTO dto) {

        log.info("更新文章,ID:{}", id);
        // Overwriting the body's id with the path id means the URL always decides which article is
        // updated, whatever id the JSON held.
        dto.setId(id);
        articleService.update(dto);
        return Result.success("更新文章成功");
    }

    /**
     * 删除文章
     */
    @DeleteMapping("/{id}")
    @PreAuthorize("hasAuthority('knowledge:delete')")
    @Operation(summary = "删除文章", description = "删除知识库文章")
    public Result<Void> delete(
            @Parameter(description = "文章ID", required = true) @PathVariable Long id) {

        log.info("删除文章,ID:{}", id);
        articleService.delete(id);
        return Result.success("删除文章成功");
    }

    /**
     * 发布文章
     */
    @PostMapping("/{id}/publish")
    @PreAuthorize("hasAuthority('knowledge:publish')")
    @Operation(summary = "发布文章", description = "从草稿变为已发布状态")
    public Result<Void> publish(
            @Parameter(description = "文章ID", required = true) @PathVariable Long id) {

        log.info("发布文章,ID:{}", id);
        // Publishing has its own knowledge:publish authority, separate from knowledge:edit. A user
        // may be able to edit but not publish.
        articleService.publish(id);
        return Result.success("发布文章成功");
    }

    /**
     * 点赞文章
     */
    @PostMapping("/{id}/useful")
    @Operation(summary = "文章点赞", description = "标记文章为有用")
    public Result<Void> markUseful(
            @Parameter(description = "文章ID", required = true) @PathVariable Long id) {

        log.info("文章点赞,ID:{}", id);
        // There is no @PreAuthorize here, and this method does not track who liked what. Each call
        // goes straight to the service.
        articleService.markUseful(id);
        return Result.success("点赞成功");
    }

    /**
     * 根据漏洞推荐相关文章
     */
    @GetMapping("/recommend")
    @Operation(summary = "推荐相关文章", description = "根据漏洞信息推荐相关知识库文章")
    public Result<List<KnowledgeArticleVO>> recommend(
            @Parameter(description = "漏洞类型") @RequestParam(required = false) String vulnType,
            @Parameter(description = "资产类型") @RequestParam(required = false) String assetType,
            @Parameter(description = "技术栈") @RequestParam(required = false) String techStack) {

        log.info("推荐文章,漏洞类型:{},资产类型:{},技术栈:{}", vulnType, assetType, techStack);
        // All three criteria are optional and are passed as-is, so a request with none of them
        // calls the service with three nulls.
        List<KnowledgeArticleVO> articles = articleService.recommendByVuln(vulnType, assetType, techStack);
        return Result.success(articles);
    }
}

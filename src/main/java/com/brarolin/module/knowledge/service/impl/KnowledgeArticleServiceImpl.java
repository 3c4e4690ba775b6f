/*
 * Serves knowledge-base articles: paged search, detail reads that raise a view counter, creation
 * with a generated code and author, updates, deletion, publishing, useful votes and
 * recommendations of published articles matched to vulnerability data. Each method works through
 * the article mapper with MyBatis-Plus wrappers, and rows become view objects through convertToVO,
 * which looks up the creator's name for each row. Publishing, whether by publish, by update
 * setting the status, or by create with a published status, records a publish time and tries an
 * alarm notification whose failure is only logged. The view and useful counters are raised by SQL
 * increments in the database rather than by writing back values read earlier.
 */
package com.brarolin.module.knowledge.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.entity.BaseEntity;
import com.brarolin.common.exception.BusinessException;
import com.brarolin.common.utils.CodeSequenceUtils;
import com.brarolin.common.utils.SecurityUtils;
import com.brarolin.module.knowledge.dto.KnowledgeArticleDTO;
import com.brarolin.module.knowledge.entity.KnowledgeArticle;
import com.brarolin.module.knowledge.mapper.KnowledgeArticleMapper;
import com.brarolin.module.knowledge.service.KnowledgeArticleService;
import com.brarolin.module.knowledge.vo.KnowledgeArticleVO;
import com.brarolin.module.system.entity.User;
import com.brarolin.module.system.mapper.UserMapper;
import com.brarolin.module.system.service.AlarmNotificationService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 知识库文章服务实现类
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class KnowledgeArticleServiceImpl implements KnowledgeArticleService {

    /**
     * Source of every article read and write, also passed to the code sequence helper so it can
     * look up codes already used.
     */
    private final KnowledgeArticleMapper articleMapper;
    /**
     * Resolves user ids to display names, for the author on create and the creator name on each
     * view object.
     */
    private final UserMapper userMapper;
    private final AlarmNotificationService alarmNotificationService;

    @Override
    public Page<KnowledgeArticleVO> listPage(Page<KnowledgeArticleVO> page, String keyword, String category, String status) {
        log.info("分页查询知识库文章，页码：{}，每页数量：{}，关键词：{}，分类：{}，状态：{}",
                page.getCurrent(), page.getSize(), keyword, category, status);

        LambdaQueryWrapper<KnowledgeArticle> wrapper = new LambdaQueryWrapper<>();

        // 关键词搜索（标题或摘要模糊查询）
        if (StringUtils.hasText(keyword)) {
            // Wrapping the two LIKEs in and() keeps the OR in parentheses, so with keyword "xss"
            // and status "draft" the filter reads (title LIKE '%xss%' OR summary LIKE '%xss%') AND
            // status = 'draft' instead of letting the OR escape the other filters.
            wrapper.and(w -> w.like(KnowledgeArticle::getTitle, keyword)
                    .or().like(KnowledgeArticle::getSummary, keyword));
        }

        // 分类筛选
        wrapper.eq(StringUtils.hasText(category), KnowledgeArticle::getCategory, category);

        // 状态筛选
        wrapper.eq(StringUtils.hasText(status), KnowledgeArticle::getStatus, status);

        // 按创建时间倒序
        wrapper.orderByDesc(BaseEntity::getCreateTime);

        // A fresh entity page is needed because the caller's page is typed to view objects; only
        // its current and size are reused.
        Page<KnowledgeArticle> articlePage = articleMapper.selectPage(
                new Page<>(page.getCurrent(), page.getSize()), wrapper);

        // 转换为VO
        Page<KnowledgeArticleVO> voPage = new Page<>(page.getCurrent(), page.getSize(), articlePage.getTotal());
        // The view page carries the entity page's total, so page counts match the query while
        // records are converted one by one, each conversion costing a user lookup.
        voPage.setRecords(articlePage.getRecords().stream()
                .map(this::convertToVO)
                .collect(Collectors.toList()));

        return voPage;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public KnowledgeArticleVO getById(Long id) {
        log.info("查询文章详情，ID：{}", id);

        // A missing id ends here with a BusinessException, before any counter is touched.
        KnowledgeArticle article = articleMapper.selectById(id);
        if (article == null) {
            throw new BusinessException("文章不存在，这个ID搞错了");
        }

        // 增加浏览次数
        article.setViewCount((article.getViewCount() != null ? article.getViewCount() : 0) + 1);
        // Raises the stored count in the database itself, so concurrent views and edits are not
        // overwritten; the returned VO already shows it, and a null count counts as 0, giving 1.
        articleMapper.update(null, new LambdaUpdateWrapper<KnowledgeArticle>()
                .setSql("view_count = IFNULL(view_count, 0) + 1").eq(KnowledgeArticle::getId, id));

        // The VO is built from the in-memory copy, so a view that starts at 7 returns 8 even
        // though the database row was changed only by the SQL increment.
        return convertToVO(article);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void create(KnowledgeArticleDTO dto) {
        log.info("创建知识库文章，标题：{}", dto.getTitle());

        KnowledgeArticle article = new KnowledgeArticle();
        // Copies every matching DTO property, including status and publish time, and the counters
        // set below then override whatever the DTO held.
        BeanUtils.copyProperties(dto, article);

        // 生成文章编号
        article.setArticleCode(generateArticleCode());

        // 设置作者信息
        Long currentUserId = SecurityUtils.getCurrentUserId();
        User author = userMapper.selectById(currentUserId);
        article.setAuthorId(currentUserId);
        // The author name falls back from real name to username, and to "系统" when no user row
        // exists for the current id.
        article.setAuthorName(author != null ? (author.getRealName() != null ? author.getRealName() : author.getUsername()) : "系统");

        // 初始化统计字段
        article.setViewCount(0);
        article.setReferenceCount(0);
        article.setUsefulCount(0);

        // 设置状态
        if (!StringUtils.hasText(article.getStatus())) {
            // A null or blank status becomes draft, so an article created without a status stays
            // unpublished until publish is called.
            article.setStatus("draft");
        }

        // 如果直接发布，设置发布时间
        if ("published".equalsIgnoreCase(article.getStatus()) && article.getPublishTime() == null) {
            // Matching is case-insensitive here, so "PUBLISHED" also gets a publish time, while a
            // publish time given in the DTO is kept.
            article.setPublishTime(LocalDateTime.now());
        }

        articleMapper.insert(article);
        log.info("创建文章成功，ID：{}，编号：{}", article.getId(), article.getArticleCode());

        // 如果是直接发布，发送告警通知
        if ("published".equalsIgnoreCase(article.getStatus())) {
            // The notification runs after the insert so the article has its id; catching every
            // exception keeps a notification failure from rolling back the insert.
            try {
                alarmNotificationService.notifyArticlePublish(article);
            } catch (Exception e) {
                log.warn("发送文章发布告警失败：{}", e.getMessage());
            }
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void update(KnowledgeArticleDTO dto) {
        log.info("更新知识库文章，ID：{}", dto.getId());

        KnowledgeArticle article = articleMapper.selectById(dto.getId());
        if (article == null) {
            throw new BusinessException("文章不存在，这个憨批的ID不对");
        }

        // 已发布的文章不允许修改分类
        if ("published".equals(article.getStatus()) && dto.getCategory() != null
                && !dto.getCategory().equals(article.getCategory())) {
            // The check compares against the stored status, so a draft may still change category
            // in the same call that publishes it.
            throw new BusinessException("已发布的文章不能修改分类，想搞什么");
        }

        // 改为已发布等同于发布：需要发布权限，并经发布流程记录发布时间、发送通知
        boolean publishing = "published".equalsIgnoreCase(dto.getStatus()) && !"published".equals(article.getStatus());
        // Publishing is detected only for a change into the published state; resending "published"
        // for an already published article is treated as a plain update.
        if (publishing && !SecurityUtils.hasAuthority("knowledge:publish")) {
            throw new AccessDeniedException("没有发布文章的权限");
        }

        // Leaving status out of the copy keeps the stored status unpublished, so publish below
        // passes its already-published check instead of throwing.
        BeanUtils.copyProperties(dto, article, publishing ? new String[]{"status"} : new String[0]);
        articleMapper.updateById(article);
        if (publishing) {
            // publish re-reads the row just written, so the other DTO changes are saved before the
            // status, publish time and notification are applied.
            publish(article.getId());
        }
        log.info("更新文章成功，ID：{}", article.getId());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(Long id) {
        log.info("删除知识库文章，ID：{}", id);

        KnowledgeArticle article = articleMapper.selectById(id);
        if (article == null) {
            throw new BusinessException("文章不存在，这个ID搞错了");
        }

        // The existence check above makes an unknown id fail with a BusinessException rather than
        // a delete that matches no row.
        articleMapper.deleteById(id);
        log.info("删除文章成功，ID：{}", id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void publish(Long id) {
        log.info("发布知识库文章，ID：{}", id);

        KnowledgeArticle article = articleMapper.selectById(id);
        if (article == null) {
            throw new BusinessException("文章不存在，这个ID搞错了");
        }

        // This is an exact, case-sensitive comparison, so only the stored value "published" blocks
        // a second publish.
        if ("published".equals(article.getStatus())) {
            throw new BusinessException("文章已经发布了，这个憨批在干嘛");
        }

        article.setStatus("published");
        article.setPublishTime(LocalDateTime.now());
        // The status and publish time are written before the notification, so the notification
        // sees the article as published.
        articleMapper.updateById(article);

        // 发送文章发布告警
        try {
            // Exceptions are caught and logged, so the publish commits even when the alarm cannot
            // be sent.
            alarmNotificationService.notifyArticlePublish(article);
        } catch (Exception e) {
            log.warn("发送文章发布告警失败：{}", e.getMessage());
        }

        log.info("发布文章成功，ID：{}", id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void markUseful(Long id) {
        log.info("文章点赞，ID：{}", id);

        KnowledgeArticle article = articleMapper.selectById(id);
        if (article == null) {
            throw new BusinessException("文章不存在，这个ID搞错了");
        }

        // A null count counts as 0, so the first vote gives 1; the database raises its own count,
        // so concurrent votes are all kept.
        article.setUsefulCount((article.getUsefulCount() != null ? article.getUsefulCount() : 0) + 1);
        articleMapper.update(null, new LambdaUpdateWrapper<KnowledgeArticle>()
                .setSql("useful_count = IFNULL(useful_count, 0) + 1").eq(KnowledgeArticle::getId, id));

        // The logged count is the value read plus one, not a value read back from the database
        // after its increment.
        log.info("点赞成功，ID：{}，当前点赞数：{}", id, article.getUsefulCount());
    }

    @Override
    public List<KnowledgeArticleVO> recommendByVuln(String vulnType, String assetType, String techStack) {
        log.info("根据漏洞信息推荐文章，漏洞类型：{}，资产类型：{}，技术栈：{}", vulnType, assetType, techStack);

        LambdaQueryWrapper<KnowledgeArticle> wrapper = new LambdaQueryWrapper<>();

        // 只推荐已发布的文章
        wrapper.eq(KnowledgeArticle::getStatus, "published");

        // 匹配漏洞类型、资产类型或技术栈（都没给时不加条件，按热度推荐已发布文章）
        boolean anyFilter = StringUtils.hasText(vulnType) || StringUtils.hasText(assetType) || StringUtils.hasText(techStack);
        // The condition flag skips the group when all three inputs are blank; otherwise, given
        // vulnType "SQL" and techStack "MySQL", the query adds AND (vuln_type LIKE '%SQL%' OR
        // tech_stack LIKE '%MySQL%').
        wrapper.and(anyFilter, w -> {
            if (StringUtils.hasText(vulnType)) {
                w.like(KnowledgeArticle::getVulnType, vulnType);
            }
            if (StringUtils.hasText(assetType)) {
                w.or().like(KnowledgeArticle::getAssetType, assetType);
            }
            if (StringUtils.hasText(techStack)) {
                w.or().like(KnowledgeArticle::getTechStack, techStack);
            }
        });

        // 按引用次数和点赞数排序
        wrapper.orderByDesc(KnowledgeArticle::getReferenceCount)
                .orderByDesc(KnowledgeArticle::getUsefulCount)
                .last("LIMIT 10");

        // Results are ranked by reference count, ties broken by useful count, and the appended
        // LIMIT caps the list at ten rows.
        List<KnowledgeArticle> articles = articleMapper.selectList(wrapper);
        log.info("推荐文章数量：{}", articles.size());

        return articles.stream().map(this::convertToVO).collect(Collectors.toList());
    }

    /**
     * 生成文章编号
     */
    private String generateArticleCode() {
        String datePart = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // The day's count of codes plus one, padded to four digits, so the 42nd article gives
        // KB-yyyyMMdd-0042; a number already taken moves on to the next.
        return CodeSequenceUtils.nextCode(articleMapper, KnowledgeArticle::getArticleCode, "KB-" + datePart + "-");
    }

    /**
     * 转换为VO对象
     */
    private KnowledgeArticleVO convertToVO(KnowledgeArticle article) {
        KnowledgeArticleVO vo = new KnowledgeArticleVO();
        BeanUtils.copyProperties(article, vo);

        if (article.getCreateBy() != null) {
            // Each article with a creator id costs one user query; when the user is not found,
            // createByName stays unset.
            User creator = userMapper.selectById(article.getCreateBy());
            if (creator != null) {
                vo.setCreateByName(creator.getRealName() != null ? creator.getRealName() : creator.getUsername());
            }
        }

        return vo;
    }
}

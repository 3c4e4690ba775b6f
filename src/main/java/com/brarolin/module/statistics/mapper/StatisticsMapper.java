package com.brarolin.module.statistics.mapper;

import com.brarolin.module.statistics.vo.DeveloperStatisticsVO;
import com.brarolin.module.statistics.vo.SecurityStatisticsVO;
import com.brarolin.module.statistics.vo.StatCountItem;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 统计分析Mapper接口
 */
@Mapper
public interface StatisticsMapper {

    // ==================== 漏洞统计 ====================

    /**
     * 总漏洞数
     */
    Long countTotalVuln();

    /**
     * 按状态统计
     */
    List<StatCountItem> countByStatus();

    /**
     * 按类型统计
     */
    List<StatCountItem> countByType();

    /**
     * 按风险等级统计
     */
    List<StatCountItem> countByRiskLevel();

    /**
     * 按来源统计
     */
    List<StatCountItem> countBySource();

    /**
     * 平均修复时长
     */
    Double avgFixDuration();

    /**
     * 平均重测次数
     */
    Double avgRetestRound();

    // ==================== 开发人员统计 ====================

    /**
     * 开发人员统计列表（按指定字段排序）
     */
    List<DeveloperStatisticsVO> listDeveloperStatistics(@Param("orderBy") String orderBy);

    /**
     * 单个开发人员统计
     */
    DeveloperStatisticsVO getDeveloperStatistics(@Param("userId") Long userId);

    // ==================== 安全人员统计 ====================

    /**
     * 安全人员统计列表
     */
    List<SecurityStatisticsVO> listSecurityStatistics();

    /**
     * 单个安全人员统计
     */
    SecurityStatisticsVO getSecurityStatistics(@Param("userId") Long userId);

    // ==================== Dashboard统计 ====================

    /**
     * 按创建者+风险等级统计
     */
    List<StatCountItem> countByCreatorAndRiskLevel(@Param("userId") Long userId);

    /**
     * 按创建者+类型统计
     */
    List<StatCountItem> countByCreatorAndType(@Param("userId") Long userId);

    /**
     * 按创建者+来源统计
     */
    List<StatCountItem> countByCreatorAndSource(@Param("userId") Long userId);

    /**
     * 按负责人统计资产数
     */
    Long countAsset(@Param("ownerId") Long ownerId);

    /**
     * 文章总数
     */
    Long countArticle();

    /**
     * 按负责人统计漏洞数
     */
    Long countVulnByAssignee(@Param("assigneeId") Long assigneeId);

    /**
     * 按负责人统计已修复数
     */
    Long countFixedByAssignee(@Param("assigneeId") Long assigneeId);

    /**
     * 按创建者统计漏洞数
     */
    Long countVulnByCreator(@Param("creatorId") Long creatorId);

    /**
     * 按创建者统计已关闭数
     */
    Long countClosedByCreator(@Param("creatorId") Long creatorId);

    /**
     * 按负责人+风险等级统计
     */
    List<StatCountItem> countByAssigneeAndRiskLevel(@Param("assigneeId") Long assigneeId);

    /**
     * 获取开发人员待办事项
     */
    List<Map<String, Object>> getTodoListForDeveloper(@Param("userId") Long userId, @Param("limit") int limit);

    /**
     * 获取安全人员待办事项
     */
    List<Map<String, Object>> getTodoListForSecurity(@Param("userId") Long userId, @Param("limit") int limit);

    /**
     * 获取管理员待办事项
     */
    List<Map<String, Object>> getTodoListForAdmin(@Param("limit") int limit);

    /**
     * 获取最近的漏洞操作记录
     */
    List<Map<String, Object>> getRecentVulnOperations(@Param("limit") int limit);

    /**
     * 获取最新文章
     */
    List<Map<String, Object>> getRecentArticles(@Param("limit") int limit);
}

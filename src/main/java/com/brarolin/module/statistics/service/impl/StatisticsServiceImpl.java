/*
 * Computes vulnerability, developer, security-staff and dashboard statistics by running
 * StatisticsMapper aggregate queries and packing the results into view objects. The dashboard path
 * checks the caller's authorities through SecurityUtils in a fixed priority order: all, then
 * assigned, then created for vulnerabilities, and all, then own for assets. That choice decides
 * which mapper queries feed the counts, the risk breakdown and the to-do list. buildRiskStats
 * turns per-level counts into rounded percentages, and recent vulnerability operations and
 * articles are merged into one time-sorted activity feed. The service keeps no mutable state of
 * its own.
 */
package com.brarolin.module.statistics.service.impl;

import com.brarolin.common.utils.SecurityUtils;
import com.brarolin.module.statistics.mapper.StatisticsMapper;
import com.brarolin.module.statistics.service.StatisticsService;
import com.brarolin.module.statistics.vo.DashboardVO;
import com.brarolin.module.statistics.vo.DeveloperStatisticsVO;
import com.brarolin.module.statistics.vo.SecurityStatisticsVO;
import com.brarolin.module.statistics.vo.StatCountItem;
import com.brarolin.module.statistics.vo.VulnStatisticsVO;
import com.brarolin.module.vuln.entity.Vulnerability;
import com.brarolin.module.vuln.mapper.VulnerabilityMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * 统计分析服务实现类
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class StatisticsServiceImpl implements StatisticsService {

    /**
     * Supplies every aggregate count and the raw maps behind the activity feed, while
     * vulnerabilityMapper below is used only to load pending Vulnerability entities for the to-do
     * list.
     */
    private final StatisticsMapper statisticsMapper;
    private final VulnerabilityMapper vulnerabilityMapper;

    @Override
    public VulnStatisticsVO getVulnStatistics() {
        log.info("查询漏洞统计数据");

        VulnStatisticsVO vo = new VulnStatisticsVO();

        // 总漏洞数
        vo.setTotalCount(statisticsMapper.countTotalVuln());

        // 状态分布
        vo.setStatusCount(statisticsMapper.countByStatus());

        // 漏洞类型分布
        vo.setTypeCount(statisticsMapper.countByType());

        // 风险等级分布
        vo.setRiskLevelCount(statisticsMapper.countByRiskLevel());

        // 来源分布
        vo.setSourceCount(statisticsMapper.countBySource());

        // 平均修复时长
        Double avgFixDuration = statisticsMapper.avgFixDuration();
        // The average queries can return null, which is replaced by 0.0 so the VO never carries a
        // null average.
        vo.setAvgFixDuration(avgFixDuration != null ? avgFixDuration : 0.0);

        // 平均复测轮次
        Double avgRetestRound = statisticsMapper.avgRetestRound();
        vo.setAvgRetestRound(avgRetestRound != null ? avgRetestRound : 0.0);

        return vo;
    }

    @Override
    public List<DeveloperStatisticsVO> listDeveloperStatistics(String orderBy) {
        log.info("查询开发人员统计列表，排序字段：{}", orderBy);

        // 默认按assignedCount排序，排序字段须为统计VO中的属性
        if (orderBy == null || orderBy.isEmpty() || !isDeveloperStatisticsField(orderBy)) {
            orderBy = "assignedCount";
        }

        return statisticsMapper.listDeveloperStatistics(orderBy);
    }

    /**
     * 判断排序字段是否为开发人员统计VO的属性
     */
    private boolean isDeveloperStatisticsField(String name) {
        // getDeclaredFields covers private fields but not inherited ones, and the comparison is
        // case-sensitive, so "AssignedCount" is rejected and the default is used.
        for (java.lang.reflect.Field field : DeveloperStatisticsVO.class.getDeclaredFields()) {
            if (field.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public DeveloperStatisticsVO getDeveloperStatistics(Long userId) {
        log.info("查询开发人员统计，用户ID：{}", userId);
        // Unlike getSecurityStatistics, no distribution lists are filled in here; whatever the
        // mapper returns, including null, goes straight to the caller.
        return statisticsMapper.getDeveloperStatistics(userId);
    }

    @Override
    public List<SecurityStatisticsVO> listSecurityStatistics() {
        log.info("查询安全人员统计列表");

        // One list query is followed by three distribution queries per user inside the loop, so N
        // users cost 1 + 3N mapper calls.
        List<SecurityStatisticsVO> list = statisticsMapper.listSecurityStatistics();

        // 填充每个用户的分布数据
        list.forEach(vo -> {
            // 风险等级分布
            vo.setRiskLevelCount(statisticsMapper.countByCreatorAndRiskLevel(vo.getUserId()));
            // 漏洞类型分布
            vo.setTypeCount(statisticsMapper.countByCreatorAndType(vo.getUserId()));
            // 来源分布
            vo.setSourceCount(statisticsMapper.countByCreatorAndSource(vo.getUserId()));
        });

        return list;
    }

    @Override
    public SecurityStatisticsVO getSecurityStatistics(Long userId) {
        log.info("查询安全人员统计，用户ID：{}", userId);

        SecurityStatisticsVO vo = statisticsMapper.getSecurityStatistics(userId);
        // A null result means the mapper found no row for this user; distributions are only
        // attached to an existing row, and null is returned as is.
        if (vo != null) {
            vo.setRiskLevelCount(statisticsMapper.countByCreatorAndRiskLevel(userId));
            vo.setTypeCount(statisticsMapper.countByCreatorAndType(userId));
            vo.setSourceCount(statisticsMapper.countByCreatorAndSource(userId));
        }

        return vo;
    }

    @Override
    public DashboardVO getDashboard() {
        // The user id is read once and reused for the asset count, the vulnerability branches and
        // the to-do list.
        Long currentUserId = SecurityUtils.getCurrentUserId();
        log.info("查询Dashboard数据，用户ID：{}", currentUserId);

        DashboardVO dashboard = new DashboardVO();

        // 文章数量
        dashboard.setArticleCount(statisticsMapper.countArticle());

        // 1. 资产统计（受资产权限控制）
        dashboard.setAssetCount(getAssetCountWithPermission(currentUserId));

        // 2. 漏洞统计 + 风险占比（受漏洞权限控制）
        log.info("权限检查：vuln:query:all={}, vuln:query:created={}, vuln:query:assigned={}",
                SecurityUtils.hasAuthority("vuln:query:all"),
                SecurityUtils.hasAuthority("vuln:query:created"),
                SecurityUtils.hasAuthority("vuln:query:assigned"));

        // Branch order sets precedence: a user holding both assigned and created gets the assignee
        // view, and vuln:query:all overrides both.
        if (SecurityUtils.hasAuthority("vuln:query:all")) {
            // 全部漏洞权限：显示全局统计
            log.info("用户拥有vuln:query:all权限，显示全局漏洞统计");
            dashboard.setVulnCount(statisticsMapper.countTotalVuln());
            // Only status entries whose value is exactly "closed" are summed, so the fixed count
            // is 0 when no such entry exists.
            Long fixedVuln = statisticsMapper.countByStatus().stream()
                    .filter(item -> "closed".equals(item.getValue()))
                    .mapToLong(StatCountItem::getCount)
                    .sum();
            dashboard.setFixedCount(fixedVuln);
            dashboard.setRiskStats(buildRiskStatsGlobal());
        } else if (SecurityUtils.hasAuthority("vuln:query:assigned")) {
            // 被分配漏洞权限：显示分配给自己的漏洞
            log.info("用户拥有vuln:query:assigned权限，显示分配给自己的漏洞统计，userId：{}", currentUserId);
            dashboard.setVulnCount(statisticsMapper.countVulnByAssignee(currentUserId));
            dashboard.setFixedCount(statisticsMapper.countFixedByAssignee(currentUserId));
            dashboard.setRiskStats(buildRiskStatsForDeveloper(currentUserId));
        } else if (SecurityUtils.hasAuthority("vuln:query:created")) {
            // 自己创建漏洞权限：显示自己提交的漏洞
            log.info("用户拥有vuln:query:created权限，显示自己提交的漏洞统计，userId：{}", currentUserId);
            dashboard.setVulnCount(statisticsMapper.countVulnByCreator(currentUserId));
            dashboard.setFixedCount(statisticsMapper.countClosedByCreator(currentUserId));
            dashboard.setRiskStats(buildRiskStatsForSecurity(currentUserId));
        } else {
            // 无漏洞权限：返回0
            log.warn("用户没有任何漏洞查询权限");
            dashboard.setVulnCount(0L);
            dashboard.setFixedCount(0L);
            // A freshly constructed RiskStats is returned instead of null, so the dashboard always
            // carries a risk object.
            dashboard.setRiskStats(new DashboardVO.RiskStats());
        }

        log.info("Dashboard统计数据：资产={}，漏洞={}，已修复={}",
                dashboard.getAssetCount(), dashboard.getVulnCount(), dashboard.getFixedCount());

        // 3. 待办列表（根据权限显示不同待办）
        List<DashboardVO.TodoItem> todoList = getTodoListByPermission(currentUserId);
        dashboard.setTodoList(todoList);
        log.debug("待办列表数量：{}", todoList.size());

        // 4. 最新动态（漏洞操作日志 + 知识库）
        List<DashboardVO.ActivityItem> activityList = getActivityList();
        dashboard.setActivityList(activityList);
        log.debug("最新动态数量：{}", activityList.size());

        return dashboard;
    }

    /**
     * 构建开发人员视角的风险统计（仅统计分配给自己的漏洞）
     */
    private DashboardVO.RiskStats buildRiskStatsForDeveloper(Long userId) {
        return buildRiskStats(statisticsMapper.countByAssigneeAndRiskLevel(userId));
    }

    /**
     * 构建安全人员视角的风险统计（仅统计自己提交的漏洞）
     */
    private DashboardVO.RiskStats buildRiskStatsForSecurity(Long userId) {
        return buildRiskStats(statisticsMapper.countByCreatorAndRiskLevel(userId));
    }

    /**
     * 构建全局视角的风险统计（统计所有漏洞）
     */
    private DashboardVO.RiskStats buildRiskStatsGlobal() {
        return buildRiskStats(statisticsMapper.countByRiskLevel());
    }

    /**
     * 从风险等级列表构建风险统计VO
     */
    private DashboardVO.RiskStats buildRiskStats(List<StatCountItem> riskLevelList) {
        DashboardVO.RiskStats stats = new DashboardVO.RiskStats();

        log.debug("构建风险统计，输入数据：{}", riskLevelList);

        // Levels missing from the input list keep their zero count.
        long critical = 0L;
        long high = 0L;
        long medium = 0L;
        long low = 0L;
        long info = 0L;
        long total = 0L;

        // 遍历 List<StatCountItem> 提取各风险等级的数量
        for (StatCountItem item : riskLevelList) {
            String level = item.getValue();
            Long count = item.getCount();
            // The total includes every item, including levels not matched below. The five
            // percentages can therefore add up to less than 100, and rounding can push the sum to
            // 99 or 101. For example, critical=1, high=1, medium=1 gives 33 each, for a sum of 99.
            total += count;

            // Matching ignores case. If the same level appears twice, the later count overwrites
            // the earlier one, but both counts are still added to the total.
            if ("critical".equalsIgnoreCase(level)) {
                critical = count;
            } else if ("high".equalsIgnoreCase(level)) {
                high = count;
            } else if ("medium".equalsIgnoreCase(level)) {
                medium = count;
            } else if ("low".equalsIgnoreCase(level)) {
                low = count;
            } else if ("info".equalsIgnoreCase(level)) {
                info = count;
            }
        }

        stats.setCritical(critical);
        stats.setHigh(high);
        stats.setMedium(medium);
        stats.setLow(low);
        stats.setInfo(info);

        // With an empty list the total stays 0, so every percentage is set to 0 instead of
        // dividing by zero.
        if (total > 0) {
            // Example: critical=2 and total=7 gives 2*100.0/7 = 28.57, which Math.round turns into
            // 29.
            stats.setCriticalPercent((int) Math.round(critical * 100.0 / total));
            stats.setHighPercent((int) Math.round(high * 100.0 / total));
            stats.setMediumPercent((int) Math.round(medium * 100.0 / total));
            stats.setLowPercent((int) Math.round(low * 100.0 / total));
            stats.setInfoPercent((int) Math.round(info * 100.0 / total));
        } else {
            stats.setCriticalPercent(0);
            stats.setHighPercent(0);
            stats.setMediumPercent(0);
            stats.setLowPercent(0);
            stats.setInfoPercent(0);
        }

        log.debug("风险统计结果：critical={}, high={}, medium={}, low={}, info={}, total={}",
                critical, high, medium, low, info, total);

        return stats;
    }

    /**
     * 转换name/value列表为Map
     */
    private Map<String, Long> convertToMap(List<Map<String, Object>> list) {
        // A null or empty input yields a new empty mutable map. Otherwise each "value" must be a
        // Number, and repeated "name" keys make Collectors.toMap throw IllegalStateException.
        if (list == null || list.isEmpty()) {
            return new HashMap<>();
        }
        return list.stream()
                .collect(Collectors.toMap(
                        m -> (String) m.get("name"),
                        m -> ((Number) m.get("value")).longValue()
                ));
    }

    /**
     * 根据权限获取待办列表
     */
    private List<DashboardVO.TodoItem> getTodoListByPermission(Long userId) {
        // Each branch loads the full pending list from the mapper and keeps only the first 10 in
        // memory.
        final int limit = 10;

        // The all and created branches run the same submitter query; only assigned users see
        // vulnerabilities assigned to them.
        if (SecurityUtils.hasAuthority("vuln:query:all")) {
            // 全部漏洞权限：自己创建的待复测漏洞
            log.debug("基于vuln:query:all权限，查询自己创建的待复测漏洞，userId：{}", userId);
            List<Vulnerability> vulnList = vulnerabilityMapper.selectPendingBySubmitterId(userId);
            return vulnList.stream()
                    .limit(limit)
                    .map(this::convertVulnToTodoItem)
                    .collect(Collectors.toList());
        } else if (SecurityUtils.hasAuthority("vuln:query:assigned")) {
            // 被分配漏洞权限：分配给自己的待办
            log.debug("基于vuln:query:assigned权限，查询分配给自己的待办，userId：{}", userId);
            List<Vulnerability> vulnList = vulnerabilityMapper.selectPendingByAssigneeId(userId);
            return vulnList.stream()
                    .limit(limit)
                    .map(this::convertVulnToTodoItem)
                    .collect(Collectors.toList());
        } else if (SecurityUtils.hasAuthority("vuln:query:created")) {
            // 自己创建漏洞权限：待复测漏洞
            log.debug("基于vuln:query:created权限，查询自己创建的待复测漏洞，userId：{}", userId);
            List<Vulnerability> vulnList = vulnerabilityMapper.selectPendingBySubmitterId(userId);
            return vulnList.stream()
                    .limit(limit)
                    .map(this::convertVulnToTodoItem)
                    .collect(Collectors.toList());
        } else {
            // 无权限：返回空列表
            log.warn("用户没有任何待办查询权限");
            return new ArrayList<>();
        }
    }

    /**
     * 获取最新动态
     * 包含：漏洞操作日志 + 知识库最新文章
     */
    private List<DashboardVO.ActivityItem> getActivityList() {
        // With at most 5 rows from each query, the merged list holds no more than 10 rows, which
        // is also the final cap below.
        final int limit = 5;  // 每类动态查询的数量

        // 1. 查询漏洞操作日志
        List<Map<String, Object>> vulnOperations = statisticsMapper.getRecentVulnOperations(limit);
        log.debug("查询到漏洞操作日志：{} 条", vulnOperations.size());

        // 2. 查询知识库最新文章
        List<Map<String, Object>> articles = statisticsMapper.getRecentArticles(limit);
        log.debug("查询到知识库文章：{} 条", articles.size());

        // 3. 合并数据并按时间排序
        List<Map<String, Object>> allMaps = new ArrayList<>();
        allMaps.addAll(vulnOperations);
        allMaps.addAll(articles);

        // 按时间降序排序
        return allMaps.stream()
                .sorted((a, b) -> {
                    Object timeA = a.get("time");
                    Object timeB = b.get("time");
                    // A missing time on either side returns 0 and is treated as equal, instead of
                    // raising an exception.
                    if (timeA == null || timeB == null) {
                        return 0;
                    }
                    // B is compared to A to get newest-first order. The raw Comparable cast
                    // requires both times to be mutually comparable types, otherwise a
                    // ClassCastException is thrown.
                    return ((Comparable) timeB).compareTo(timeA);
                })
                .limit(10)  // 总共显示10条动态
                .map(this::convertToActivityItem)
                .collect(Collectors.toList());
    }

    /**
     * 将Vulnerability实体转换为TodoItem
     */
    private DashboardVO.TodoItem convertVulnToTodoItem(Vulnerability vuln) {
        DashboardVO.TodoItem item = new DashboardVO.TodoItem();
        // Risk level is copied unchanged into level and also mapped to a display tag through
        // convertRiskLevelType.
        item.setId(vuln.getId());
        item.setTitle(vuln.getTitle());
        String riskLevel = vuln.getRiskLevel();
        item.setLevel(riskLevel);
        // 转换风险等级为前端标签类型
        item.setLevelType(convertRiskLevelType(riskLevel));
        // 优先使用assign_time，如果为空则使用create_time
        Object time = vuln.getAssignTime() != null ? vuln.getAssignTime() : vuln.getCreateTime();
        // Assign time wins over create time; when both are null the time becomes an empty string
        // rather than null.
        item.setTime(time != null ? time.toString() : "");
        return item;
    }

    /**
     * 将Map转换为TodoItem
     */
    private DashboardVO.TodoItem convertToTodoItem(Map<String, Object> map) {
        DashboardVO.TodoItem item = new DashboardVO.TodoItem();
        // The map must hold a numeric "id", and a missing one fails on the cast and unboxing.
        item.setId(((Number) map.get("id")).longValue());
        item.setTitle((String) map.get("title"));
        String riskLevel = (String) map.get("riskLevel");
        item.setLevel(riskLevel);
        // 转换风险等级为前端标签类型
        item.setLevelType(convertRiskLevelType(riskLevel));
        // 优先显示assign_time，如果没有则显示create_time，如果都没有则显示submitTime
        Object time = map.get("assignTime") != null ? map.get("assignTime")
                : map.get("createTime") != null ? map.get("createTime")
                : map.get("submitTime");
        item.setTime(time != null ? time.toString() : "");
        return item;
    }

    /**
     * 将Map转换为ActivityItem
     */
    private DashboardVO.ActivityItem convertToActivityItem(Map<String, Object> map) {
        DashboardVO.ActivityItem item = new DashboardVO.ActivityItem();
        // Field values are copied straight from the map keys the feed queries produce, so renaming
        // a query column silently leaves the matching property null.
        item.setId(((Number) map.get("id")).longValue());
        item.setAction((String) map.get("action"));
        item.setTarget((String) map.get("target"));
        item.setColor((String) map.get("color"));
        item.setType((String) map.get("type"));
        Object time = map.get("time");
        // Time is rendered with toString of whatever type the query returned.
        item.setTime(time != null ? time.toString() : "");
        return item;
    }

    /**
     * 转换风险等级为前端标签类型
     */
    private String convertRiskLevelType(String riskLevel) {
        // A null level maps to "info", the same tag used for low, info and unrecognized levels.
        if (riskLevel == null) {
            return "info";
        }
        // Lower-casing lets "HIGH" and "high" both map to "warning".
        switch (riskLevel.toLowerCase()) {
            case "critical":
                return "danger";
            case "high":
                return "warning";
            case "medium":
                return "primary";
            case "low":
            case "info":
                return "info";
            default:
                return "info";
        }
    }

    /**
     * 根据用户权限获取资产数量（受资产权限控制）
     *
     * @param currentUserId 当前用户ID
     * @return 资产数量
     */
    private Long getAssetCountWithPermission(Long currentUserId) {
        // 检查 asset:query:all 权限
        if (SecurityUtils.hasAuthority("asset:query:all")) {
            // 可以查看所有资产
            log.debug("用户可以查看所有资产");
            // Null is passed as the owner argument for the unrestricted count, while the own
            // branch passes the caller's id.
            return statisticsMapper.countAsset(null);
        } else if (SecurityUtils.hasAuthority("asset:query:own")) {
            // 只能查看自己负责的资产（仅统计自己）
            log.debug("用户只能查看自己负责的资产，userId：{}", currentUserId);
            return statisticsMapper.countAsset(currentUserId);
        } else {
            // 无权限：返回0
            log.warn("用户没有任何资产查询权限");
            // Callers holding neither asset authority get 0 instead of an error, matching how the
            // vulnerability counts handle a missing authority.
            return 0L;
        }
    }
}

/*
 * Manages asset records: paged search, single lookup, create, update and delete, plus Excel import
 * and export through EasyExcel. Reads in listPage, getById and exportAssets are narrowed by the
 * caller's authorities: asset:query:all sees everything, asset:query:own is held to assets it
 * owns, and a caller with neither gets no rows (or, for one asset, an access error). Create and
 * import look up the owner user and the department so their names are stored on the asset, and
 * call generateAssetCode when no code is given. Import turns dictionary labels into stored values,
 * and export turns those values back into labels through the same dictionary table.
 */
package com.brarolin.module.asset.service.impl;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.read.listener.ReadListener;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.common.entity.BaseEntity;
import com.brarolin.common.exception.BusinessException;
import com.brarolin.common.utils.CodeSequenceUtils;
import com.brarolin.common.utils.SecurityUtils;
import com.brarolin.module.asset.dto.AssetDTO;
import com.brarolin.module.asset.entity.AssetInfo;
import com.brarolin.module.asset.mapper.AssetInfoMapper;
import com.brarolin.module.asset.service.AssetService;
import com.brarolin.module.asset.vo.AssetExportVO;
import com.brarolin.module.asset.vo.AssetImportVO;
import com.brarolin.module.asset.vo.AssetVO;
import com.brarolin.module.asset.vo.ImportResult;
import com.brarolin.module.system.entity.Department;
import com.brarolin.module.system.entity.DictData;
import com.brarolin.module.system.entity.User;
import com.brarolin.module.system.mapper.DepartmentMapper;
import com.brarolin.module.system.mapper.DictDataMapper;
import com.brarolin.module.system.mapper.UserMapper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 资产Service实现类
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AssetServiceImpl implements AssetService {

    /**
     * Assets are written only through assetInfoMapper; the user, department and dictionary mappers
     * are only read here, for checks and for name or label lookups.
     */
    private final AssetInfoMapper assetInfoMapper;
    private final UserMapper userMapper;
    private final DepartmentMapper departmentMapper;
    private final DictDataMapper dictDataMapper;

    /**
     * The incoming page only supplies current and size; a separate entity page is queried and its
     * rows are mapped into a new VO page.
     */
    @Override
    public Page<AssetVO> listPage(Page<AssetVO> page, String keyword, String assetName, String assetCode, 
                                   String assetType, Long ownerId, Long departmentId, Integer status) {
        log.info("查询资产列表，页码：{}，每页数量：{}，关键词：{}，资产类型：{}，负责人ID：{}，部门ID：{}，状态：{}", 
                page.getCurrent(), page.getSize(), keyword, assetType, ownerId, departmentId, status);

        // 数据权限控制
        if (!SecurityUtils.hasAuthority("asset:query:all")) {
            // A caller-supplied ownerId is overwritten in both branches below, so filter
            // parameters cannot widen what a restricted caller sees.
            Long currentUserId = SecurityUtils.getCurrentUserId();
            
            if (SecurityUtils.hasAuthority("asset:query:own")) {
                // 只能查看自己负责的资产
                ownerId = currentUserId;
                log.info("当前用户拥有asset:query:own权限，只能查看自己负责的资产，用户ID：{}", currentUserId);
            } else {
                // 既没有asset:query:all也没有asset:query:own权限，返回空列表
                log.warn("当前用户没有任何资产查询权限，将返回空列表");
                // -1 goes into the ownerId equality filter below, so the query matches no rows as
                // long as no asset has owner ID -1, and the page total is 0.
                ownerId = -1L; // 设置一个不存在的ID，确保返回空列表
            }
        } else {
            log.info("当前用户拥有asset:query:all权限，可以查看所有资产");
        }

        // 构建查询条件
        LambdaQueryWrapper<AssetInfo> wrapper = new LambdaQueryWrapper<>();
        
        // 关键词模糊查询（资产名称、IP、域名）
        if (StringUtils.hasText(keyword)) {
            // The three LIKE conditions are wrapped in and(...) so they form one bracketed OR
            // group; without it the ORs would sit beside the other AND filters and a keyword match
            // could get past the owner restriction. Example: keyword '10.0' matches an asset by
            // its IP even when its name does not contain it.
            wrapper.and(w -> w.like(AssetInfo::getAssetName, keyword)
                              .or()
                              .like(AssetInfo::getIpAddress, keyword)
                              .or()
                              .like(AssetInfo::getDomain, keyword));
        }
        
        // 资产名称
        wrapper.like(StringUtils.hasText(assetName), AssetInfo::getAssetName, assetName);
        
        // 资产编号
        wrapper.like(StringUtils.hasText(assetCode), AssetInfo::getAssetCode, assetCode);
        
        // 资产类型
        wrapper.eq(StringUtils.hasText(assetType), AssetInfo::getAssetType, assetType);
        
        // 负责人ID
        wrapper.eq(ownerId != null, AssetInfo::getOwnerId, ownerId);
        
        // 部门ID
        wrapper.eq(departmentId != null, AssetInfo::getDepartmentId, departmentId);
        
        // 状态
        wrapper.eq(status != null, AssetInfo::getStatus, status);
        
        // 按创建时间降序排列
        wrapper.orderByDesc(BaseEntity::getCreateTime);
        
        // 执行分页查询
        Page<AssetInfo> assetPage = assetInfoMapper.selectPage(
                new Page<>(page.getCurrent(), page.getSize()), 
                wrapper
        );
        
        // 转换为VO
        Page<AssetVO> voPage = new Page<>(page.getCurrent(), page.getSize(), assetPage.getTotal());
        // Total comes from the entity page and each record goes through convertToVO, so the VO
        // page reports the same count and paging as the database query.
        voPage.setRecords(assetPage.getRecords().stream()
                .map(this::convertToVO)
                .collect(Collectors.toList()));
        
        return voPage;
    }

    /**
     * Existence is checked before permission, so an unknown ID gives BusinessException while an
     * existing asset the caller may not see gives AccessDeniedException.
     */
    @Override
    public AssetVO getById(Long id) {
        log.info("查询资产详情，ID：{}", id);
        
        AssetInfo asset = assetInfoMapper.selectById(id);
        if (asset == null) {
            throw new BusinessException("资产不存在，这个ID是不是搞错了");
        }

        // 数据权限控制：没有asset:query:all时，只能查看自己负责的资产
        if (!SecurityUtils.hasAuthority("asset:query:all") && !(SecurityUtils.hasAuthority("asset:query:own")
                && Objects.equals(asset.getOwnerId(), SecurityUtils.getCurrentUserId()))) {
            // Access is granted with asset:query:all, or with asset:query:own when the asset's
            // owner equals the current user. Example: owner 5, current user 7, only the own
            // authority: denied. Objects.equals treats two nulls as equal, so a null owner only
            // matches a null current user ID.
            throw new AccessDeniedException("无权查看该资产");
        }
        
        return convertToVO(asset);
    }

    /**
     * rollbackFor = Exception.class makes checked exceptions roll the transaction back too, not
     * only runtime ones.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void create(AssetDTO dto) {
        log.info("新增资产，资产名称：{}", dto.getAssetName());

        // 1. 验证负责人是否存在
        User owner = userMapper.selectById(dto.getOwnerId());
        // The owner must exist before anything is written; its name, and its department when the
        // DTO gives none, are reused below.
        if (owner == null) {
            throw new BusinessException("负责人不存在，这个憨批的负责人ID搞错了");
        }

        // 2. 验证部门是否存在（如果提供了部门ID）
        if (dto.getDepartmentId() != null) {
            // A given department is only checked here. When none is given, the else branch writes
            // the owner's department ID back into the caller's DTO, which copyProperties then
            // carries into the entity; this may be null if the owner has no department.
            Department dept = departmentMapper.selectById(dto.getDepartmentId());
            if (dept == null) {
                throw new BusinessException("部门不存在，这个部门ID搞错了");
            }
        } else {
            // 如果没有指定部门，使用负责人的部门
            dto.setDepartmentId(owner.getDepartmentId());
        }

        // 3. 转换为实体
        AssetInfo asset = new AssetInfo();
        // Copies matching properties, including any asset code in the DTO, which is why a code is
        // only generated below when the DTO's code is blank.
        BeanUtils.copyProperties(dto, asset);

        // 4. 生成资产编号（如果未提供）
        if (!StringUtils.hasText(dto.getAssetCode())) {
            // The type must be non-null, because generateAssetCode calls toLowerCase on it.
            String assetCode = generateAssetCode(dto.getAssetType());
            asset.setAssetCode(assetCode);
            log.info("自动生成资产编号：{}", assetCode);
        }

        // 5. 设置负责人姓名（冗余字段）
        asset.setOwnerName(owner.getRealName() != null ? owner.getRealName() : owner.getUsername());

        // 6. 设置部门名称（冗余字段）
        if (asset.getDepartmentId() != null) {
            // The department is read again to store its name beside the ID; if the read returns
            // null, departmentName keeps whatever copyProperties put there.
            Department dept = departmentMapper.selectById(asset.getDepartmentId());
            if (dept != null) {
                asset.setDepartmentName(dept.getDepartmentName());
            }
        }

        // 7. 保存到数据库
        assetInfoMapper.insert(asset);

        log.info("新增资产成功，资产ID：{}", asset.getId());
    }

    /**
     * Builds a fresh entity from the DTO instead of changing the loaded row, which serves only as
     * an existence check. Unlike create, a null department is not replaced by the owner's and no
     * asset code is generated.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void update(AssetDTO dto) {
        log.info("修改资产，资产ID：{}", dto.getId());

        // 1. 验证资产是否存在
        AssetInfo oldAsset = assetInfoMapper.selectById(dto.getId());
        if (oldAsset == null) {
            throw new BusinessException("资产不存在，这个ID是不是搞错了");
        }

        // 2. 验证负责人是否存在
        User owner = userMapper.selectById(dto.getOwnerId());
        if (owner == null) {
            throw new BusinessException("负责人不存在，这个憨批的负责人ID搞错了");
        }

        // 3. 验证部门是否存在（如果提供了部门ID）
        if (dto.getDepartmentId() != null) {
            Department dept = departmentMapper.selectById(dto.getDepartmentId());
            if (dept == null) {
                throw new BusinessException("部门不存在，这个部门ID搞错了");
            }
        }

        // 4. 转换为实体
        AssetInfo newAsset = new AssetInfo();
        // The DTO's ID is copied too, and updateById finds the row by that ID.
        BeanUtils.copyProperties(dto, newAsset);

        // 5. 设置负责人姓名（冗余字段）
        newAsset.setOwnerName(owner.getRealName() != null ? owner.getRealName() : owner.getUsername());

        // 6. 设置部门名称（冗余字段）
        if (newAsset.getDepartmentId() != null) {
            // Keeps the stored department name in step with the chosen department ID.
            Department dept = departmentMapper.selectById(newAsset.getDepartmentId());
            if (dept != null) {
                newAsset.setDepartmentName(dept.getDepartmentName());
            }
        }

        // 7. 更新到数据库
        assetInfoMapper.updateById(newAsset);

        log.info("修改资产成功，资产ID：{}", newAsset.getId());
    }

    /**
     * The existence check turns an unknown ID into a BusinessException rather than a delete that
     * removes nothing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(Long id) {
        log.info("删除资产，资产ID：{}", id);

        // 1. 验证资产是否存在
        AssetInfo asset = assetInfoMapper.selectById(id);
        if (asset == null) {
            throw new BusinessException("资产不存在，这个ID是不是搞错了");
        }

        // 2. 删除
        assetInfoMapper.deleteById(id);

        log.info("删除资产成功，资产ID：{}", id);
    }

    /**
     * 转换Entity为VO
     * 
     * @param asset 资产实体
     * @return 资产VO
     */
    private AssetVO convertToVO(AssetInfo asset) {
        // Shallow copy by matching property names; VO properties with no counterpart on AssetInfo
        // keep their defaults.
        AssetVO vo = new AssetVO();
        BeanUtils.copyProperties(asset, vo);
        return vo;
    }

    /**
     * All rows are read into memory first, then each row is checked, translated and inserted on
     * its own. A failing row adds an error to ImportResult and the loop moves on, so one bad row
     * does not stop the rest. Only an IOException from reading the upload leaves the method,
     * turned into a BusinessException.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ImportResult importAssets(MultipartFile file) {
        log.info("开始导入资产，文件名：{}", file.getOriginalFilename());

        ImportResult result = new ImportResult();

        try {
            // 1. 读取Excel文件
            List<AssetImportVO> dataList = new ArrayList<>();
            // The anonymous listener collects every parsed row into dataList; sheet() with no
            // argument reads the first sheet, and doRead returns after parsing ends.
            EasyExcel.read(file.getInputStream(), AssetImportVO.class, new ReadListener<AssetImportVO>() {
                @Override
                public void invoke(AssetImportVO data, AnalysisContext context) {
                    dataList.add(data);
                }

                @Override
                public void doAfterAllAnalysed(AnalysisContext context) {
                    log.info("Excel读取完成，共{}条数据", dataList.size());
                }
            }).sheet().doRead();

            // The total counts every parsed row, including rows later rejected.
            result.setTotalCount(dataList.size());

            // 2. 逐行处理数据
            for (int i = 0; i < dataList.size(); i++) {
                AssetImportVO importVO = dataList.get(i);
                // Example: list index 0 is spreadsheet row 2, so messages point at the row the
                // user sees.
                int rowNum = i + 2; // Excel行号（从第2行开始，第1行是表头）

                try {
                    // 2.1 基础字段验证
                    if (!StringUtils.hasText(importVO.getAssetName())) {
                        result.addError(String.format("第%d行：资产名称不能为空", rowNum));
                        continue;
                    }

                    if (!StringUtils.hasText(importVO.getAssetType())) {
                        result.addError(String.format("第%d行：资产类型不能为空", rowNum));
                        continue;
                    }

                    if (!StringUtils.hasText(importVO.getAssetUrl())) {
                        result.addError(String.format("第%d行：资产地址不能为空", rowNum));
                        continue;
                    }

                    if (!StringUtils.hasText(importVO.getBusinessLevel())) {
                        result.addError(String.format("第%d行：业务重要性不能为空", rowNum));
                        continue;
                    }

                    if (!StringUtils.hasText(importVO.getStatus())) {
                        result.addError(String.format("第%d行：资产状态不能为空", rowNum));
                        continue;
                    }

                    if (!StringUtils.hasText(importVO.getOwnerName())) {
                        result.addError(String.format("第%d行：负责人不能为空", rowNum));
                        continue;
                    }

                    // 2.2 验证并转换资产类型（从字典表查询）
                    String assetTypeLabel = importVO.getAssetType().trim();
                    // The trimmed label must match exactly within the asset_type dictionary; the
                    // stored dictionary value, not the label, goes into the entity and into code
                    // generation.
                    LambdaQueryWrapper<DictData> assetTypeWrapper = new LambdaQueryWrapper<>();
                    assetTypeWrapper.eq(DictData::getDictTypeCode, "asset_type")
                                    .eq(DictData::getDictLabel, assetTypeLabel);
                    DictData assetTypeDict = dictDataMapper.selectOne(assetTypeWrapper);
                    
                    if (assetTypeDict == null) {
                        result.addError(String.format("第%d行：资产类型【%s】不存在，请填写正确的字典标签", rowNum, assetTypeLabel));
                        continue;
                    }
                    String assetType = assetTypeDict.getDictValue();

                    // 2.3 验证并转换业务重要性（从字典表查询）
                    String businessLevelLabel = importVO.getBusinessLevel().trim();
                    LambdaQueryWrapper<DictData> businessLevelWrapper = new LambdaQueryWrapper<>();
                    businessLevelWrapper.eq(DictData::getDictTypeCode, "business_level")
                                       .eq(DictData::getDictLabel, businessLevelLabel);
                    // Same label-to-value lookup, within the business_level dictionary.
                    DictData businessLevelDict = dictDataMapper.selectOne(businessLevelWrapper);
                    
                    if (businessLevelDict == null) {
                        result.addError(String.format("第%d行：业务重要性【%s】不存在，请填写正确的字典标签", rowNum, businessLevelLabel));
                        continue;
                    }
                    String businessLevel = businessLevelDict.getDictValue();

                    // 2.4 状态转换
                    Integer status;
                    // Only two trimmed labels are accepted: 在用 becomes 1 and 停用 becomes 0;
                    // anything else is a row error. convertToExportVO applies the reverse mapping.
                    if ("在用".equals(importVO.getStatus().trim())) {
                        status = 1;
                    } else if ("停用".equals(importVO.getStatus().trim())) {
                        status = 0;
                    } else {
                        result.addError(String.format("第%d行：资产状态【%s】不合法，必须填写'在用'或'停用'", rowNum, importVO.getStatus().trim()));
                        continue;
                    }

                    // 2.5 根据用户名或姓名查找负责人
                    String ownerInput = importVO.getOwnerName().trim();
                    // Matches users whose username or real name equals the input, so several users
                    // can come back.
                    LambdaQueryWrapper<User> userWrapper = new LambdaQueryWrapper<>();
                    userWrapper.eq(User::getUsername, ownerInput)
                               .or()
                               .eq(User::getRealName, ownerInput);
                    
                    // 用户名唯一，先按用户名匹配；只按姓名匹配到多个用户时无法确定负责人
                    List<User> owners = userMapper.selectList(userWrapper);
                    // An exact username match wins; otherwise a lone result is used, and several
                    // real-name matches leave owner null. Example: input 'li' matching user A by
                    // username and user B by real name picks A; two users whose real name is 'li'
                    // and none with that username give the duplicate-name error.
                    User owner = owners.stream().filter(u -> ownerInput.equals(u.getUsername())).findFirst()
                            .orElse(owners.size() == 1 ? owners.get(0) : null);
                    if (owner == null) {
                        // The message tells apart no match at all from an ambiguous real-name
                        // match.
                        result.addError(String.format(owners.isEmpty() ? "第%d行：负责人【%s】不存在（请填写用户名或昵称）"
                                : "第%d行：负责人【%s】有多个同名用户（请填写用户名）", rowNum, ownerInput));
                        continue;
                    }

                    // 2.6 构造资产实体
                    AssetInfo asset = new AssetInfo();
                    
                    // 资产编号：如果Excel中提供了就使用，否则自动生成
                    if (StringUtils.hasText(importVO.getAssetCode())) {
                        asset.setAssetCode(importVO.getAssetCode().trim());
                    } else {
                        // Generated from the dictionary value of the type, not from the label, so
                        // the prefix depends on the values stored in the asset_type dictionary.
                        asset.setAssetCode(generateAssetCode(assetType));
                    }

                    asset.setAssetName(importVO.getAssetName().trim());
                    asset.setAssetType(assetType);
                    asset.setAssetUrl(importVO.getAssetUrl().trim());
                    asset.setBusinessLevel(businessLevel);
                    asset.setStatus(status);
                    asset.setOwnerId(owner.getId());
                    // Same rule as create: real name when present, otherwise username.
                    asset.setOwnerName(owner.getRealName() != null ? owner.getRealName() : owner.getUsername());

                    // 部门：如果Excel中提供了部门名称，则根据名称查找ID；否则使用负责人的部门
                    Long departmentId;
                    String departmentName;
                    // An unknown department name is not an error: the row falls back to the
                    // owner's department, just as when no name is given. The name is matched
                    // exactly as read from the cell.
                    if (StringUtils.hasText(importVO.getDepartmentName())) {
                        LambdaQueryWrapper<Department> deptWrapper = new LambdaQueryWrapper<>();
                        deptWrapper.eq(Department::getDepartmentName, importVO.getDepartmentName());
                        Department dept = departmentMapper.selectOne(deptWrapper);
                        if (dept != null) {
                            departmentId = dept.getId();
                            departmentName = dept.getDepartmentName();
                        } else {
                            // 部门不存在，使用负责人的部门
                            departmentId = owner.getDepartmentId();
                            if (owner.getDepartmentId() != null) {
                                // The owner's department ID is kept even when that department row
                                // is not found; only the name becomes null.
                                Department ownerDept = departmentMapper.selectById(owner.getDepartmentId());
                                departmentName = (ownerDept != null) ? ownerDept.getDepartmentName() : null;
                            } else {
                                departmentName = null;
                            }
                        }
                    } else {
                        // 使用负责人的部门
                        departmentId = owner.getDepartmentId();
                        if (owner.getDepartmentId() != null) {
                            Department ownerDept = departmentMapper.selectById(owner.getDepartmentId());
                            departmentName = (ownerDept != null) ? ownerDept.getDepartmentName() : null;
                        } else {
                            departmentName = null;
                        }
                    }
                    asset.setDepartmentId(departmentId);
                    asset.setDepartmentName(departmentName);

                    // 可选字段
                    if (StringUtils.hasText(importVO.getTechStack())) {
                        asset.setTechStack(importVO.getTechStack().trim());
                    }

                    if (StringUtils.hasText(importVO.getDescription())) {
                        asset.setDescription(importVO.getDescription().trim());
                    }

                    // 2.7 插入数据库
                    assetInfoMapper.insert(asset);
                    // Counted only after the insert returns; an insert exception goes to the catch
                    // below and is reported as an error instead.
                    result.incrementSuccess();
                    log.info("第{}行导入成功，资产：{}", rowNum, asset.getAssetName());

                } catch (Exception e) {
                    log.error("第{}行导入失败", rowNum, e);
                    // Only the exception message reaches the user-facing error list; the stack
                    // trace goes to the log.
                    result.addError(String.format("第%d行：导入失败，%s", rowNum, e.getMessage()));
                }
            }

            log.info("资产导入完成，总数：{}，成功：{}，失败：{}", result.getTotalCount(), result.getSuccessCount(), result.getFailCount());
            return result;

        } catch (IOException e) {
            log.error("读取Excel文件失败", e);
            // A read failure ends the whole import with BusinessException, and no ImportResult is
            // returned.
            throw new BusinessException("读取Excel文件失败：" + e.getMessage());
        }
    }

    /**
     * Applies the same data scope as listPage and the same filters apart from assetName and
     * assetCode, then writes every matching row, unpaged, as an .xlsx attachment to the response.
     */
    @Override
    public void exportAssets(HttpServletResponse response, String keyword, String assetType, Long ownerId, Long departmentId, Integer status) {
        log.info("开始导出资产，关键词：{}，资产类型：{}，负责人ID：{}，部门ID：{}，状态：{}", keyword, assetType, ownerId, departmentId, status);

        // 数据权限控制（与列表查询相同）：asset:query:own只导出自己负责的资产，两种权限都没有时导出空表
        if (!SecurityUtils.hasAuthority("asset:query:all")) {
            // Short form of the listPage rule: the own authority forces the current user ID,
            // neither authority forces -1 so no rows match, and the caller's ownerId is kept only
            // with asset:query:all.
            ownerId = SecurityUtils.hasAuthority("asset:query:own") ? SecurityUtils.getCurrentUserId() : -1L;
        }

        try {
            // 1. 构建查询条件
            LambdaQueryWrapper<AssetInfo> wrapper = new LambdaQueryWrapper<>();
            
            // 关键词模糊查询（资产名称、IP、域名）
            if (StringUtils.hasText(keyword)) {
                // Bracketed OR group, as in listPage, so the keyword cannot get past the other
                // filters.
                wrapper.and(w -> w.like(AssetInfo::getAssetName, keyword)
                                  .or()
                                  .like(AssetInfo::getIpAddress, keyword)
                                  .or()
                                  .like(AssetInfo::getDomain, keyword));
            }
            
            // 资产类型
            wrapper.eq(StringUtils.hasText(assetType), AssetInfo::getAssetType, assetType);
            
            // 负责人ID
            wrapper.eq(ownerId != null, AssetInfo::getOwnerId, ownerId);
            
            // 部门ID
            wrapper.eq(departmentId != null, AssetInfo::getDepartmentId, departmentId);
            
            // 状态
            wrapper.eq(status != null, AssetInfo::getStatus, status);
            
            // 按创建时间降序排列
            wrapper.orderByDesc(BaseEntity::getCreateTime);

            // 2. 查询数据（不分页，导出所有符合条件的数据）
            List<AssetInfo> assetList = assetInfoMapper.selectList(wrapper);
            log.info("查询到{}条资产数据", assetList.size());

            // 3. 转换为Excel导出VO
            List<AssetExportVO> exportList = assetList.stream()
                    .map(this::convertToExportVO)
                    .collect(Collectors.toList());

            // 4. 设置响应头
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            // Headers are set before anything is written to the output stream, since changes made
            // after the response is committed are ignored.
            response.setCharacterEncoding("utf-8");
            String fileName = "资产列表_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            // URLEncoder uses form encoding, where a space becomes '+'; replacing '+' with %20
            // gives the percent-encoding that the filename* header parameter expects. The
            // non-ASCII characters in the name become UTF-8 percent escapes.
            String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replaceAll("\\+", "%20");
            response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + encodedFileName + ".xlsx");

            // 5. 使用EasyExcel写入数据
            EasyExcel.write(response.getOutputStream(), AssetExportVO.class)
                    .sheet("资产列表")
                    .doWrite(exportList);

            log.info("资产导出完成，共{}条数据", exportList.size());

        } catch (IOException e) {
            log.error("导出Excel文件失败", e);
            // Write failures are rethrown as BusinessException carrying the cause's message.
            throw new BusinessException("导出Excel文件失败：" + e.getMessage());
        }
    }

    /**
     * 转换Entity为ExportVO（包含字典标签转换）
     * 
     * @param asset 资产实体
     * @return 导出VO
     */
    private AssetExportVO convertToExportVO(AssetInfo asset) {
        // Fields are set one by one because type, level and status become display labels instead
        // of being copied.
        AssetExportVO vo = new AssetExportVO();
        
        // 复制基本字段
        vo.setAssetCode(asset.getAssetCode());
        vo.setAssetName(asset.getAssetName());
        vo.setAssetUrl(asset.getAssetUrl());
        vo.setTechStack(asset.getTechStack());
        vo.setDescription(asset.getDescription());
        
        // 字典字段转换：值 -> 标签
        // 资产类型
        if (StringUtils.hasText(asset.getAssetType())) {
            // Each exported asset runs up to two dictionary queries; a value not found in the
            // dictionary is exported as the raw value, and a blank type leaves the cell empty.
            LambdaQueryWrapper<DictData> assetTypeWrapper = new LambdaQueryWrapper<>();
            assetTypeWrapper.eq(DictData::getDictTypeCode, "asset_type")
                            .eq(DictData::getDictValue, asset.getAssetType());
            DictData assetTypeDict = dictDataMapper.selectOne(assetTypeWrapper);
            vo.setAssetType(assetTypeDict != null ? assetTypeDict.getDictLabel() : asset.getAssetType());
        }
        
        // 业务重要性
        if (StringUtils.hasText(asset.getBusinessLevel())) {
            LambdaQueryWrapper<DictData> businessLevelWrapper = new LambdaQueryWrapper<>();
            businessLevelWrapper.eq(DictData::getDictTypeCode, "business_level")
                                .eq(DictData::getDictValue, asset.getBusinessLevel());
            DictData businessLevelDict = dictDataMapper.selectOne(businessLevelWrapper);
            vo.setBusinessLevel(businessLevelDict != null ? businessLevelDict.getDictLabel() : asset.getBusinessLevel());
        }
        
        // 资产状态（自定义字典，只有0和1）
        vo.setStatus(asset.getStatus() != null && asset.getStatus() == 1 ? "在用" : "停用");
        
        // 关联名称（已存储在asset表中）
        vo.setOwnerName(asset.getOwnerName());
        // Owner and department names come from the copies stored on the asset at create, update or
        // import time, not from the current user and department rows.
        vo.setDepartmentName(asset.getDepartmentName());
        
        return vo;
    }

    /**
     * 生成资产编号
     * 格式：{类型前缀}-{日期}-{4位序号}
     *
     * @param assetType 资产类型
     * @return 资产编号
     */
    private String generateAssetCode(String assetType) {
        // 1. 类型前缀映射
        String prefix;
        // Any value outside these five, including other dictionary values, gets the ASSET prefix,
        // and a null type throws NullPointerException here. Example: type 'Database' lowercases to
        // 'database', gives DB, and the string passed to CodeSequenceUtils.nextCode is
        // DB-yyyyMMdd- with today's date; that call, given the mapper and the assetCode column,
        // supplies the sequence part.
        switch (assetType.toLowerCase()) {
            case "domain":
                prefix = "DOMAIN";
                break;
            case "ip":
                prefix = "IP";
                break;
            case "application":
                prefix = "APP";
                break;
            case "database":
                prefix = "DB";
                break;
            case "server":
                prefix = "SVR";
                break;
            default:
                prefix = "ASSET";
        }

        // 2. 日期部分（当前日期：yyyyMMdd）
        String datePart = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        // 3. 序号部分：当天同类型已有编号数加一
        // 4. 拼接资产编号
        return CodeSequenceUtils.nextCode(assetInfoMapper, AssetInfo::getAssetCode, prefix + "-" + datePart + "-");
    }
}

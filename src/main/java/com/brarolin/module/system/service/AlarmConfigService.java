/*
 * Declares management of alarm webhook configurations: paged search by keyword and enabled flag,
 * lookup, create, update by id, delete, toggling the enabled flag and sending a test message.
 */
package com.brarolin.module.system.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.brarolin.module.system.dto.AlarmConfigDTO;
import com.brarolin.module.system.vo.AlarmConfigVO;

public interface AlarmConfigService {

    Page<AlarmConfigVO> page(Page<AlarmConfigVO> page, String keyword, Integer enabled);

    AlarmConfigVO getById(Long id);

    void create(AlarmConfigDTO dto);

    void update(Long id, AlarmConfigDTO dto);

    void delete(Long id);

    void setEnabled(Long id, Integer enabled);

    void sendTest(Long id);
}
